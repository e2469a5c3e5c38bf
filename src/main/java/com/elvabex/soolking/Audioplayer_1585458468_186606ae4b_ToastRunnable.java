/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string. It
 * sets no track fields.
 */
package com.elvabex.soolking;

import android.widget.Toast;

final class Audioplayer_1585458468_186606ae4b_ToastRunnable implements Runnable {
    final Audioplayer_1585458468_186606ae4b owner;

    Audioplayer_1585458468_186606ae4b_ToastRunnable(Audioplayer_1585458468_186606ae4b playerActivity) {
        this.owner = playerActivity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
