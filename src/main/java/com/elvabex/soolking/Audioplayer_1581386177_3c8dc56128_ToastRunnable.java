/*
 * Closes dialog 3 on the activity and shows a long toast with the unable_to_get_track_info string;
 * unlike the fallback, it sets no track fields.
 */
package com.elvabex.soolking;

import android.widget.Toast;

final class Audioplayer_1581386177_3c8dc56128_ToastRunnable implements Runnable {
    final Audioplayer_1581386177_3c8dc56128 activity;

    Audioplayer_1581386177_3c8dc56128_ToastRunnable(Audioplayer_1581386177_3c8dc56128 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
