/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * player as the Context.
 */
package com.elvabex.soolking;

import android.widget.Toast;

final class Audioplayer_1581385866_5872d82271_ToastRunnable
        implements Runnable
{

    final Audioplayer_1581385866_5872d82271 player;

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1581385866_5872d82271_ToastRunnable(Audioplayer_1581385866_5872d82271 outer)
    {
        player = outer;
    }
}
