package com.elvabex.soolking;

import android.widget.Toast;

final class Audioplayer_1581385393_6462850433_ToastRunnable implements Runnable {
    Audioplayer_1581385393_6462850433_ToastRunnable(Audioplayer_1581385393_6462850433 player) {
        outer = player;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The dialog is removed first so the toast is not hidden behind it.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1581385393_6462850433 outer;
}
