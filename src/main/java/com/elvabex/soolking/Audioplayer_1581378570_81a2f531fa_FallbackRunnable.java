package com.elvabex.soolking;

/**
 * Fallback that shows dialog 2 with only the item's title and URL and every info field empty.
 */
final class Audioplayer_1581378570_81a2f531fa_FallbackRunnable implements Runnable {
    final Audioplayer_1581378570_81a2f531fa this$0;
    final AudioItem val$item;

    Audioplayer_1581378570_81a2f531fa_FallbackRunnable(Audioplayer_1581378570_81a2f531fa player, AudioItem item) {
    	this$0 = player;
    	val$item = item;
    }

    @Override
    public final void run() {
    	this$0.removeDialog(3);
    	Audioplayer_1581378570_81a2f531fa.access$5300(this$0);
    	Audioplayer_1581378570_81a2f531fa.access$5500(this$0);
    	this$0.itemTitle = val$item.title;
    	this$0.infoTitle = "";
    	this$0.infoArtist = "";
    	this$0.infoAlbum = "";
    	this$0.infoExtra = "";
    	this$0.itemUrl = val$item.url;
    	Audioplayer_1581378570_81a2f531fa.access$5100(this$0);
    	// Marked loaded even without track info, as on the successful path.
    	this$0.trackInfoLoaded = true;
    	this$0.showDialog(2);
    }
}
