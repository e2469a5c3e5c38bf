package com.elvabex.soolking;

import android.content.Intent;

/**
 * Player screen 4: the playlist of its own manager, and the track info of an item in dialog 2
 * through its callbacks.
 */
public class Audioplayer_1581386177_3c8dc56128 extends Audioplayer {
	/**
	 * The stream URL that last gave no audio.
	 */
	String errorMessage;
	String itemTitle;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackComment;
	String itemUri;
	/**
	 * True only after a filling path has finished; clearTrackInfo sets it back to false.
	 */
	boolean infoLoaded;

	/**
	 * Fills the fields from the answer of a stream, its details where the track info listener
	 * leaves "", and shows dialog 2.
	 */
	void handleResult(AudioItem item, AudioResult result) {
		removeDialog(3);
		// All fields are nulled and the lookup stopped before refilling, so nothing from the
		// previous item remains.
		clearTrackInfo();
		itemTitle = item.title;
		trackTitle = "";
		trackArtist = "";
		trackAlbum = "";
		// Only this path puts the result's text in trackComment; the listener and the fallback
		// leave it "".
		trackComment = result.toString();
		itemUri = item.url;
		updateTrackViews();
		// Set before updateViews, so the list refresh sees the info as loaded.
		infoLoaded = true;
		updateViews();
		showDialog(2);
	}

	/**
	 * Clears the track info and cancels the running lookup.
	 */
	void clearTrackInfo() {
		itemTitle = null;
		trackTitle = null;
		trackArtist = null;
		trackAlbum = null;
		trackComment = null;
		itemUri = null;
		infoLoaded = false;
		stopLookup();
	}

	/**
	 * Puts the track info into the text of dialog 2.
	 */
	void updateTrackViews() {
		// Six values in the order item title, track title, artist, album, comment, uri. Here the
		// item title comes first, ahead of the track title.
		showInfo(itemTitle, trackTitle, trackArtist,
			trackAlbum, trackComment, itemUri);
	}

	/**
	 * Refreshes the list, the playing item marked.
	 */
	void updateViews() {
		refreshList();
	}

	@Override
	Intent loadIntent(String file) {
		return Audioplayer_1581386177_3c8dc56128_PlaylistManager.createLoadIntent(this, file);
	}

	@Override
	String prefix() {
		return Audioplayer_1581386177_3c8dc56128_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1581386177_3c8dc56128_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1581386177_3c8dc56128_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	int[] arrays() {
		return new int[] {
			R.array.audioplayer_1581386177_3c8dc56128_files,
			R.array.audioplayer_1581386177_3c8dc56128_titles,
			R.array.audioplayer_1581386177_3c8dc56128_descriptions,
			R.array.audioplayer_1581386177_3c8dc56128_track_types };
	}

	@Override
	AudioResultLoader.ResultListener resultListener(AudioItem item) {
		return new Audioplayer_1581386177_3c8dc56128_ResultListener(this, item);
	}

	@Override
	TrackInfoListener trackInfoListener(AudioItem item) {
		return new Audioplayer_1581386177_3c8dc56128_TrackInfoListener(this, item);
	}

	@Override
	Runnable fallback(AudioItem item) {
		return new Audioplayer_1581386177_3c8dc56128_FallbackRunnable(this, item);
	}

	@Override
	Runnable failure() {
		return new Audioplayer_1581386177_3c8dc56128_ToastRunnable(this);
	}

	@Override
	String failedUrl() {
		// Null until the result listener records a message for code -3 or -1.
		return errorMessage;
	}
}
