package com.Brivarix.newalbum;

final class Audio555625_TrackInfoFallback implements Runnable {
    final Audio555625 owner;
    final AudioItem item;

    Audio555625_TrackInfoFallback(Audio555625 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as a null track info: the progress dialog is discarded, and only title and
        // description are kept.
        owner.removeDialog(Audio555625.DIALOG_GETTING_TRACK_INFO);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio555625.DIALOG_TRACK_INFO);
    }
}
