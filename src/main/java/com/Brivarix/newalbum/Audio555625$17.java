package com.Brivarix.newalbum;

final class Audio555625$17 implements TrackInfoCallback {
    final Audio555625 owner;
    final AudioItem item;

    Audio555625$17(Audio555625 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // removeDialog dismisses dialog 3 and discards it before dialog 2 is shown.
        owner.removeDialog(3);
        Audio555625.access$5300(owner);
        owner.infoTitle = item.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoReleaseDate = trackInfo.releaseDate;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoReleaseDate = "";
        }
        // infoExtra is always cleared, even when track info is present.
        owner.infoExtra = "";
        owner.infoDescription = item.description;
        Audio555625.access$5100(owner);
        owner.infoDialogShowing = true;
        Audio555625.access$5500(owner);
        // All info fields are set before showDialog(2) is called.
        owner.showDialog(2);
    }
}
