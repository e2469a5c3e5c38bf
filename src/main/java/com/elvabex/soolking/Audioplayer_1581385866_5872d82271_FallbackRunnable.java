package com.elvabex.soolking;

final class Audioplayer_1581385866_5872d82271_FallbackRunnable
        implements Runnable
{

    final AudioItem item;
    final Audioplayer_1581385866_5872d82271 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1581385866_5872d82271.access$5300(this$0);
        Audioplayer_1581385866_5872d82271.access$5500(this$0);
        this$0.from = item.url;
        this$0.title = "";
        this$0.album = "";
        this$0.artist = "";
        this$0.thumbnail = "";
        this$0.comment = item.description;
        Audioplayer_1581385866_5872d82271.access$5100(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }

    Audioplayer_1581385866_5872d82271_FallbackRunnable(Audioplayer_1581385866_5872d82271 outer, AudioItem audioitem)
    {
        this$0 = outer;
        item = audioitem;
    }
}
