package com.elvabex.soolking;

import android.content.Intent;

/**
 * Player screen 2: the playlist of its own manager, and the track info of an item in dialog 2
 * through its callbacks.
 */
public class Audioplayer_1581385393_6462850433 extends Audioplayer {
	/**
	 * The stream URL that last gave no audio.
	 */
	String errorMessage;
	/**
	 * Track fields for dialog 2. They are null after a reset, and "" where a path has no value for
	 * them.
	 */
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackFileName;
	/**
	 * Goes true only at the end of a filling path; resetTrackInfo sets it back to false.
	 */
	boolean trackInfoShown;

	/**
	 * Fills the fields from the answer of a stream, its details where the track info listener
	 * leaves "", and shows dialog 2.
	 */
	void onAudioResult(AudioItem item, AudioResult result) {
		// Dialog 3 goes first, so it is never left open under dialog 2.
		removeDialog(3);
		// Every field is nulled before refilling, so nothing from the previous item carries into
		// this one.
		resetTrackInfo();
		trackTitle = item.title;
		trackArtist = "";
		trackAlbum = "";
		trackGenre = "";
		// Only this path puts the result's text in the comment field; the fallback leaves it "".
		trackComment = result.toString();
		trackFileName = item.url;
		updateTrackInfo();
		// Set before updateControls, so the list refresh runs with the info already marked shown.
		trackInfoShown = true;
		updateControls();
		showDialog(2);
	}

	/**
	 * Clears the track info and cancels the running lookup.
	 */
	void resetTrackInfo() {
		trackTitle = null;
		trackArtist = null;
		trackAlbum = null;
		trackGenre = null;
		trackComment = null;
		trackFileName = null;
		trackInfoShown = false;
		stopLookup();
	}

	/**
	 * Puts the track info into the text of dialog 2.
	 */
	void updateTrackInfo() {
		showInfo(trackTitle, trackArtist, trackAlbum,
			trackGenre, trackComment, trackFileName);
	}

	/**
	 * Refreshes the list, the playing item marked.
	 */
	void updateControls() {
		refreshList();
	}

	@Override
	Intent loadIntent(String file) {
		return Audioplayer_1581385393_6462850433_PlaylistManager.createLoadIntent(this, file);
	}

	@Override
	String prefix() {
		return Audioplayer_1581385393_6462850433_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1581385393_6462850433_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1581385393_6462850433_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	int[] arrays() {
		// Four array resources, in the order files, titles, descriptions, track types.
		return new int[] {
			R.array.audioplayer_1581385393_6462850433_files,
			R.array.audioplayer_1581385393_6462850433_titles,
			R.array.audioplayer_1581385393_6462850433_descriptions,
			R.array.audioplayer_1581385393_6462850433_track_types };
	}

	@Override
	AudioResultLoader.ResultListener resultListener(AudioItem item) {
		return new Audioplayer_1581385393_6462850433_ResultListener(this, item);
	}

	@Override
	TrackInfoListener trackInfoListener(AudioItem item) {
		return new Audioplayer_1581385393_6462850433_TrackInfoListener(this, item);
	}

	@Override
	Runnable fallback(AudioItem item) {
		return new Audioplayer_1581385393_6462850433_FallbackRunnable(this, item);
	}

	@Override
	Runnable failure() {
		return new Audioplayer_1581385393_6462850433_ToastRunnable(this);
	}

	@Override
	String failedUrl() {
		// Null until the result listener records a url for code -3 or -1. Other codes never change
		// it.
		return errorMessage;
	}
}
