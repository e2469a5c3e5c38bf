/*
 * Fills the player from an AudioItem alone: removes dialog 3, resets and announces the track
 * change, sets source and comment from the item with empty title, album, artist and thumbnail,
 * refreshes the display, marks info ready and shows dialog 2.
 */
package com.elvabex.soolking;

final class Audioplayer_1581385866_5872d82271_FallbackRunnable
        implements Runnable
{

    final AudioItem item;
    final Audioplayer_1581385866_5872d82271 player;

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Audioplayer_1581385866_5872d82271.resetTrackFields(player);
        // Runs before the fields below are filled, so any listener sees the reset values.
        Audioplayer_1581385866_5872d82271.notifyTrackChanged(player);
        player.from = item.url;
        player.title = "";
        player.album = "";
        player.artist = "";
        player.thumbnail = "";
        player.comment = item.description;
        Audioplayer_1581385866_5872d82271.refreshTrackDisplay(player);
        player.trackInfoReady = true;
        player.showDialog(2);
    }

    Audioplayer_1581385866_5872d82271_FallbackRunnable(Audioplayer_1581385866_5872d82271 outer, AudioItem audioitem)
    {
        player = outer;
        item = audioitem;
    }
}
