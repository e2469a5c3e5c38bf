/*
 * Removes dialog 3 on the player and shows a long toast with the unable_to_get_track_info string.
 */
package com.elvabex.soolking;

import android.widget.Toast;

final class Audioplayer_1581389200_523300f6a3_ToastRunnable implements Runnable {
	final Audioplayer_1581389200_523300f6a3 audioplayer;

	Audioplayer_1581389200_523300f6a3_ToastRunnable(Audioplayer_1581389200_523300f6a3 audioplayer) {
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
