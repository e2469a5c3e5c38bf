/*
 * Runnable that removes the player's dialog 3, resets its track fields, and fills in only the
 * item's title and URL with the info fields blanked. It then refreshes the display, marks the info
 * as loaded and shows dialog 2.
 */
package com.elvabex.soolking;

final class Audioplayer_1581378570_81a2f531fa_FallbackRunnable implements Runnable {
    final Audioplayer_1581378570_81a2f531fa player;
    final AudioItem item;

    Audioplayer_1581378570_81a2f531fa_FallbackRunnable(Audioplayer_1581378570_81a2f531fa player, AudioItem item) {
    	this.player = player;
    	this.item = item;
    }

    @Override
    public final void run() {
    	player.removeDialog(3);
    	Audioplayer_1581378570_81a2f531fa.resetTrackFields(player);
    	// notifyTrackChanged runs here, before the fields are set, unlike the track info listener,
    	// which calls it after.
    	Audioplayer_1581378570_81a2f531fa.notifyTrackChanged(player);
    	player.itemTitle = item.title;
    	player.infoTitle = "";
    	player.infoArtist = "";
    	player.infoAlbum = "";
    	player.infoExtra = "";
    	player.itemUrl = item.url;
    	Audioplayer_1581378570_81a2f531fa.refreshTrackDisplay(player);
    	player.trackInfoLoaded = true;
    	player.showDialog(2);
    }
}
