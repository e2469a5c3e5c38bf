/*
 * Runnable that removes the player's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, using the player as the toast's Context.
 */
package com.elvabex.soolking;

import android.widget.Toast;

final class Audioplayer_1581378570_81a2f531fa_ToastRunnable implements Runnable {
    final Audioplayer_1581378570_81a2f531fa player;

    Audioplayer_1581378570_81a2f531fa_ToastRunnable(Audioplayer_1581378570_81a2f531fa player) {
    	this.player = player;
    }

    @Override
    public final void run() {
    	player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
