/*
 * Removes the owner's getting-track-info dialog, then shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.Brivarix.newalbum;

import android.widget.Toast;

final class Audio555625_TrackInfoFailure implements Runnable {
    final Audio555625 owner;

    Audio555625_TrackInfoFailure(Audio555625 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio555625.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
