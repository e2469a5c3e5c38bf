package com.elvabex.soolking;

import android.widget.Toast;

final class Audioplayer_1581385866_5872d82271_ToastRunnable
        implements Runnable
{

    final Audioplayer_1581385866_5872d82271 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1581385866_5872d82271_ToastRunnable(Audioplayer_1581385866_5872d82271 outer)
    {
        this$0 = outer;
    }
}
