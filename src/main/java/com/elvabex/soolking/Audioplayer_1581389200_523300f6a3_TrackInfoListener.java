/*
 * Copies an item's title and description, plus artist, album and year from the delivered info,
 * into the player after removing dialog 3 and cancelling the track info task, then applies them
 * and shows dialog 2.
 */
package com.elvabex.soolking;

final class Audioplayer_1581389200_523300f6a3_TrackInfoListener implements TrackInfoListener {
	final Audioplayer_1581389200_523300f6a3 audioplayer;
	final AudioItem item;

	Audioplayer_1581389200_523300f6a3_TrackInfoListener(Audioplayer_1581389200_523300f6a3 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audioplayer.removeDialog(3);
		audioplayer.cancelTrackInfoTask();
		audioplayer.trackTitle = item.title;
		// A null info leaves artist, album and year as empty strings.
		if (trackInfo != null) {
			audioplayer.trackArtist = trackInfo.artist;
			audioplayer.trackAlbum = trackInfo.album;
			audioplayer.trackYear = trackInfo.year;
		} else {
			audioplayer.trackArtist = "";
			audioplayer.trackAlbum = "";
			audioplayer.trackYear = "";
		}
		audioplayer.trackComment = "";
		audioplayer.trackDescription = item.description;
		audioplayer.applyTrackInfo();
		audioplayer.showingTrackInfo = true;
		// Views refresh after the fields are set and applied, so they show the new values.
		audioplayer.updateViews();
		audioplayer.showDialog(2);
	}
}
