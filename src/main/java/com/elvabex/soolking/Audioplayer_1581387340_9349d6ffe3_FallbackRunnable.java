package com.elvabex.soolking;

/**
 * Fallback for one item, fixed at construction. It shows dialog 2 with blank artist, album, year
 * and comment.
 */
final class Audioplayer_1581387340_9349d6ffe3_FallbackRunnable implements Runnable {
	final Audioplayer_1581387340_9349d6ffe3	owner;
	final AudioItem							item;
	Audioplayer_1581387340_9349d6ffe3_FallbackRunnable(
		Audioplayer_1581387340_9349d6ffe3 activity,
		AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		// This is the fallback path: only the item's own title and url are shown, and the
		// other fields are blank.
		owner.removeDialog(3);
		Audioplayer_1581387340_9349d6ffe3.resetTrackFields(owner);
		// The list refresh runs right after the reset, while the fields are null and
		// trackInfoReady is false, unlike the listener.
		Audioplayer_1581387340_9349d6ffe3.notifyTrackChanged(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoComment = "";
		owner.trackInfoLocation = item.url;
		Audioplayer_1581387340_9349d6ffe3.refreshTrackDisplay(owner);
		// The ready flag must be set before showDialog(2) so the dialog shows these values.
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
