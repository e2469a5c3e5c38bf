/*
 * Fills the owner's track-info fields for one audio item when track info arrives, then shows
 * dialog 2. The title and location always come from the item. Artist, album and year come from the
 * info, or are blank when it is null.
 */
package com.elvabex.soolking;

final class Audioplayer_1581387340_9349d6ffe3_TrackInfoListener
	implements TrackInfoListener {
	final Audioplayer_1581387340_9349d6ffe3	owner;
	final AudioItem							item;
	Audioplayer_1581387340_9349d6ffe3_TrackInfoListener(
		Audioplayer_1581387340_9349d6ffe3 activity,
		AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1581387340_9349d6ffe3.resetTrackFields(owner);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoComment = "";
		owner.trackInfoLocation = item.url;
		Audioplayer_1581387340_9349d6ffe3.refreshTrackDisplay(owner);
		// trackInfoReady is set only after every field holds its new value and the display has
		// been refreshed.
		owner.trackInfoReady = true;
		Audioplayer_1581387340_9349d6ffe3.notifyTrackChanged(owner);
		owner.showDialog(2);
	}
}
