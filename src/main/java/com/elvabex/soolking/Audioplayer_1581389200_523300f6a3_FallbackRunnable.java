package com.elvabex.soolking;

/**
 * Used when track info cannot be fetched: shows dialog 2 with only the item's own title and
 * description.
 */
final class Audioplayer_1581389200_523300f6a3_FallbackRunnable implements Runnable {
	final Audioplayer_1581389200_523300f6a3 audioplayer;
	final AudioItem item;

	Audioplayer_1581389200_523300f6a3_FallbackRunnable(Audioplayer_1581389200_523300f6a3 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		audioplayer.cancelTrackInfoTask();
		// Views are updated before the fields are set here, unlike the track info listener, which
		// updates after.
		audioplayer.updateViews();
		audioplayer.trackTitle = item.title;
		audioplayer.trackArtist = "";
		audioplayer.trackAlbum = "";
		audioplayer.trackYear = "";
		// Blank here; only onItemResolved stores the result text in trackComment.
		audioplayer.trackComment = "";
		audioplayer.trackDescription = item.description;
		audioplayer.applyTrackInfo();
		// Set only after applyTrackInfo, so during the earlier updateViews call the flag is still
		// false.
		audioplayer.showingTrackInfo = true;
		audioplayer.showDialog(2);
	}
}
