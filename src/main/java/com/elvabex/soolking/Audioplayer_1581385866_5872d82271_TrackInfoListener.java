package com.elvabex.soolking;

final class Audioplayer_1581385866_5872d82271_TrackInfoListener
        implements TrackInfoListener
{

    final AudioItem item;
    final Audioplayer_1581385866_5872d82271 this$0;

    /**
     * Fills the player's track fields from the metadata, or blanks them when none came, then marks
     * the info ready and shows dialog 2 after dropping dialog 3.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1581385866_5872d82271.access$5300(this$0);
        this$0.from = item.url;
        // A null trackInfo is treated as empty metadata rather than as a failure.
        if (trackInfo != null)
        {
            this$0.title = trackInfo.title;
            this$0.album = trackInfo.album;
            this$0.artist = trackInfo.artist;
        } else
        {
            this$0.title = "";
            this$0.album = "";
            this$0.artist = "";
        }
        this$0.thumbnail = "";
        this$0.comment = item.description;
        Audioplayer_1581385866_5872d82271.access$5100(this$0);
        // Set before access$5500 runs, unlike the fallback runnable, which calls it before the
        // fields are filled.
        this$0.trackInfoReady = true;
        Audioplayer_1581385866_5872d82271.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_1581385866_5872d82271_TrackInfoListener(Audioplayer_1581385866_5872d82271 outer, AudioItem audioitem)
    {
        this$0 = outer;
        item = audioitem;
    }
}
