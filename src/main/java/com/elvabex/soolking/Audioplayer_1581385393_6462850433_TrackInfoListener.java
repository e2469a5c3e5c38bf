/*
 * Copies track info for one audio item into the player: the title and URL come from the item, and
 * artist, album and genre come from the info. When the info is null those three are left blank,
 * and dialog 3 is then swapped for dialog 2.
 */
package com.elvabex.soolking;

final class Audioplayer_1581385393_6462850433_TrackInfoListener implements TrackInfoListener {
    Audioplayer_1581385393_6462850433_TrackInfoListener(Audioplayer_1581385393_6462850433 player, AudioItem audioitem) {
        outer = player;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackTitle = item.title;
        // A null result still shows dialog 2, with only the item's title and URL filled in.
        if (trackinfo != null) {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackGenre = trackinfo.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackFileName = item.url;
        outer.updateTrackInfo();
        outer.trackInfoShown = true;
        outer.updateControls();
        outer.showDialog(2);
    }

    final Audioplayer_1581385393_6462850433 outer;
    final AudioItem item;
}
