/*
 * Fills the player from one AudioItem and its TrackInfo: removes dialog 3, resets fields, takes
 * source and comment from the item and title, album and artist from the TrackInfo, with empty
 * strings when it is null. Thumbnail is always emptied; then the display is refreshed, info marked
 * ready, the change announced and dialog 2 shown.
 */
package com.elvabex.soolking;

final class Audioplayer_1581385866_5872d82271_TrackInfoListener
        implements TrackInfoListener
{

    final AudioItem item;
    final Audioplayer_1581385866_5872d82271 player;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        player.removeDialog(3);
        Audioplayer_1581385866_5872d82271.resetTrackFields(player);
        player.from = item.url;
        if (trackInfo != null)
        {
            // Values are copied as they stand, so a null field inside a non-null TrackInfo reaches
            // the player unchanged.
            player.title = trackInfo.title;
            player.album = trackInfo.album;
            player.artist = trackInfo.artist;
        } else
        {
            player.title = "";
            player.album = "";
            player.artist = "";
        }
        player.thumbnail = "";
        player.comment = item.description;
        Audioplayer_1581385866_5872d82271.refreshTrackDisplay(player);
        // Set before notifyTrackChanged runs, unlike the fallback runnable, which calls it before the
        // fields are filled.
        player.trackInfoReady = true;
        Audioplayer_1581385866_5872d82271.notifyTrackChanged(player);
        player.showDialog(2);
    }

    Audioplayer_1581385866_5872d82271_TrackInfoListener(Audioplayer_1581385866_5872d82271 outer, AudioItem audioitem)
    {
        player = outer;
        item = audioitem;
    }
}
