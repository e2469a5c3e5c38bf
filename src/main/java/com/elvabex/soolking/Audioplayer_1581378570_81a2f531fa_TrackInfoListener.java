/*
 * Copies track info for one captured item into the player. The item supplies the title and URL,
 * and the track info supplies the title, artist and album, which a null result blanks. It then
 * refreshes the display, marks the info as loaded, notifies a track change and replaces dialog 3
 * with dialog 2.
 */
package com.elvabex.soolking;

final class Audioplayer_1581378570_81a2f531fa_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1581378570_81a2f531fa player;
    final AudioItem item;

    Audioplayer_1581378570_81a2f531fa_TrackInfoListener(Audioplayer_1581378570_81a2f531fa player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
    	player.removeDialog(3);
    	Audioplayer_1581378570_81a2f531fa.resetTrackFields(player);
    	player.itemTitle = item.title;
        // A null trackinfo still gives the item-title display, just with empty title, artist and
        // album fields.
        if (trackinfo != null) {
            player.infoTitle = trackinfo.title;
            player.infoArtist = trackinfo.artist;
            player.infoAlbum = trackinfo.album;
        } else {
            player.infoTitle = "";
            player.infoArtist = "";
            player.infoAlbum = "";
        }
        player.infoExtra = "";
        player.itemUrl = item.url;
        Audioplayer_1581378570_81a2f531fa.refreshTrackDisplay(player);
        player.trackInfoLoaded = true;
        // Called after every field is set, so whatever reacts to the change sees the new values.
        Audioplayer_1581378570_81a2f531fa.notifyTrackChanged(player);
        player.showDialog(2);
    }
}
