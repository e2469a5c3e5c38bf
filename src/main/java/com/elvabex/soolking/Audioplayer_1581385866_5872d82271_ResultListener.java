/*
 * Forwards a loader result for one AudioItem to the player's applyAudioResult; on error it records
 * the URL in lastErrorUrl only for codes -1 and -3 and ignores every other code.
 */
package com.elvabex.soolking;

final class Audioplayer_1581385866_5872d82271_ResultListener
        implements AudioResultLoader.ResultListener
{

    final AudioItem item;
    final Audioplayer_1581385866_5872d82271 player;

    @Override
    public final void onResult(AudioResult audioresult)
    {
        Audioplayer_1581385866_5872d82271.applyAudioResult(player, item, audioresult);
    }

    @Override
    public final void onError(String url, int errCode)
    {
        if (errCode == -3 || errCode == -1) {
            player.lastErrorUrl = url;
        }
    }

    Audioplayer_1581385866_5872d82271_ResultListener(Audioplayer_1581385866_5872d82271 outer, AudioItem audioitem)
    {
        player = outer;
        item = audioitem;
    }
}
