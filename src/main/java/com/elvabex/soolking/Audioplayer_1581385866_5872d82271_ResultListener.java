package com.elvabex.soolking;

/**
 * Result listener for one track request on behalf of an item.
 */
final class Audioplayer_1581385866_5872d82271_ResultListener
        implements AudioResultLoader.ResultListener
{

    final AudioItem item;
    final Audioplayer_1581385866_5872d82271 this$0;

    @Override
    public final void onResult(AudioResult audioresult)
    {
        Audioplayer_1581385866_5872d82271.access$3300(this$0, item, audioresult);
    }

    @Override
    public final void onError(String url, int errCode)
    {
        // Only error codes -3 and -1 record the url; other errors are ignored here.
        if (errCode == -3 || errCode == -1) {
            this$0.lastErrorUrl = url;
        }
    }

    Audioplayer_1581385866_5872d82271_ResultListener(Audioplayer_1581385866_5872d82271 outer, AudioItem audioitem)
    {
        this$0 = outer;
        item = audioitem;
    }
}
