package com.elvabex.soolking;

import android.widget.Toast;

final class Audioplayer_1581387340_9349d6ffe3_ToastRunnable implements Runnable {
	final Audioplayer_1581387340_9349d6ffe3	this$0;

	Audioplayer_1581387340_9349d6ffe3_ToastRunnable(
		Audioplayer_1581387340_9349d6ffe3 activity) {
		this$0 = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed first so the toast is not hidden behind it. A duration of 1 is
		// Toast.LENGTH_LONG.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
