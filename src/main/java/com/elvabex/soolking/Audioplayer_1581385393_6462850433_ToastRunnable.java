package com.elvabex.soolking;

import android.widget.Toast;

final class Audioplayer_1581385393_6462850433_ToastRunnable implements Runnable {
    Audioplayer_1581385393_6462850433_ToastRunnable(Audioplayer_1581385393_6462850433 audioplayer_1581385393_6462850433) {
        outer = audioplayer_1581385393_6462850433;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG; the dialog is removed first so the toast is not hidden
        // behind it.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1581385393_6462850433 outer;
}
