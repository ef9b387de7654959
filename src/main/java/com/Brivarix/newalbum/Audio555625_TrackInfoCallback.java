package com.Brivarix.newalbum;

final class Audio555625_TrackInfoCallback implements TrackInfoCallback {
    final Audio555625 owner;
    final AudioItem item;

    Audio555625_TrackInfoCallback(Audio555625 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // removeDialog dismisses the progress dialog and discards it before the info dialog is shown.
        owner.removeDialog(Audio555625.DIALOG_GETTING_TRACK_INFO);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // trackInfoShoutcast is always cleared, even when track info is present.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        // All info fields are set before the info dialog is shown.
        owner.showDialog(Audio555625.DIALOG_TRACK_INFO);
    }
}
