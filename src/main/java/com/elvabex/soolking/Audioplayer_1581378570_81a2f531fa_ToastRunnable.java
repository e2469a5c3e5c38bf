package com.elvabex.soolking;

import android.widget.Toast;

final class Audioplayer_1581378570_81a2f531fa_ToastRunnable implements Runnable {
    final Audioplayer_1581378570_81a2f531fa this$0;

    Audioplayer_1581378570_81a2f531fa_ToastRunnable(Audioplayer_1581378570_81a2f531fa player) {
    	this$0 = player;
    }

    @Override
    public final void run() {
    	// Closes dialog 3 and shows a long toast with the failure message instead of the info
    	// dialog.
    	this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
