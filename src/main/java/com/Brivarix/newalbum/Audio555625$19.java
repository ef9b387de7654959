package com.Brivarix.newalbum;

import android.widget.Toast;

final class Audio555625$19 implements Runnable {
    final Audio555625 owner;

    Audio555625$19(Audio555625 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Failure path: the progress dialog goes away and a long toast tells the user why.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
