package com.elvabex.soolking;

import android.widget.Toast;

/**
 * Failure runnable. It leaves the track fields and trackInfoReady untouched and never shows dialog
 * 2.
 */
final class Audioplayer_1581387340_9349d6ffe3_ToastRunnable implements Runnable {
	final Audioplayer_1581387340_9349d6ffe3	owner;

	Audioplayer_1581387340_9349d6ffe3_ToastRunnable(
		Audioplayer_1581387340_9349d6ffe3 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed first so the toast is not hidden behind it.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
