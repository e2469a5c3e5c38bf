/*
 * Fills the player's track fields from the given audio item alone when run: the title and URL are
 * kept and artist, album, genre and comment are blanked, then dialog 3 is removed and dialog 2 is
 * shown.
 */
package com.elvabex.soolking;

final class Audioplayer_1581385393_6462850433_FallbackRunnable implements Runnable {
    Audioplayer_1581385393_6462850433_FallbackRunnable(Audioplayer_1581385393_6462850433 player, AudioItem audioitem) {
        outer = player;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // Controls are refreshed before the fields are set here, whereas the track-info listener
        // refreshes them last.
        outer.updateControls();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackFileName = item.url;
        outer.updateTrackInfo();
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    final Audioplayer_1581385393_6462850433 outer;
    final AudioItem item;
}
