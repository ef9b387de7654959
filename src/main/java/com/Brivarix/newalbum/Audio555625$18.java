package com.Brivarix.newalbum;

final class Audio555625$18 implements Runnable {
    final Audio555625 owner;
    final AudioItem item;

    Audio555625$18(Audio555625 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as a null track info: dialog 3 is discarded, and only title and description
        // are kept.
        owner.removeDialog(3);
        Audio555625.access$5300(owner);
        Audio555625.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoReleaseDate = "";
        owner.infoExtra = "";
        owner.infoDescription = item.description;
        Audio555625.access$5100(owner);
        owner.infoDialogShowing = true;
        owner.showDialog(2);
    }
}
