package com.elvabex.soolking;

final class Audioplayer_1581378570_81a2f531fa_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1581378570_81a2f531fa this$0;
    final AudioItem val$item;

    Audioplayer_1581378570_81a2f531fa_TrackInfoListener(Audioplayer_1581378570_81a2f531fa player, AudioItem item) {
        this$0 = player;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
    	// Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
    	this$0.removeDialog(3);
    	Audioplayer_1581378570_81a2f531fa.access$5300(this$0);
    	this$0.itemTitle = val$item.title;
        if (trackinfo != null) {
            this$0.infoTitle = trackinfo.title;
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
        } else {
            this$0.infoTitle = "";
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
        }
        this$0.infoExtra = "";
        this$0.itemUrl = val$item.url;
        Audioplayer_1581378570_81a2f531fa.access$5100(this$0);
        this$0.trackInfoLoaded = true;
        Audioplayer_1581378570_81a2f531fa.access$5500(this$0);
        this$0.showDialog(2);
    }
}
