/*
 * Passes a stream-metadata lookup result for one item to its owner to open the track info dialog;
 * on error, only codes -3 and -1 store the message in lastBadHtml.
 */
package com.Brivarix.newalbum;

final class Audio555625_StreamStatsCallback implements StreamMetadataTask.ResultCallback {
    final Audio555625 owner;
    final AudioItem item;

    Audio555625_StreamStatsCallback(Audio555625 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats stats) {
        owner.showTrackInfoDialog(item, stats);
    }

    @Override
    public final void onError(String message, int code) {
        if (code != -3 && code != -1) {
            return;
        }
        owner.lastBadHtml = message;
    }
}
