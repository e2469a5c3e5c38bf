package com.elvabex.soolking;

import android.content.Intent;

/**
 * Player screen 6: the playlist of its own manager, and the track info of an item in dialog 2
 * through its callbacks.
 */
public class Audioplayer_1581389200_523300f6a3 extends Audioplayer {
	/**
	 * The stream URL that last gave no audio.
	 */
	String errorMessage;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackComment;
	/**
	 * This screen keeps the item's description, not its url, in the last slot of dialog 2.
	 */
	String trackDescription;
	/**
	 * True only once a filling path has finished; cancelTrackInfoTask sets it back to false.
	 */
	boolean showingTrackInfo;

	/**
	 * Fills the fields from the answer of a stream, its details where the track info listener
	 * leaves "", and shows dialog 2.
	 */
	void onItemResolved(AudioItem item, AudioResult result) {
		removeDialog(3);
		// Besides stopping the lookup, this nulls every field, so nothing from the previous item
		// remains.
		cancelTrackInfoTask();
		trackTitle = item.title;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		// Only this path puts the result's text in trackComment; the fallback leaves it "".
		trackComment = result.toString();
		trackDescription = item.description;
		applyTrackInfo();
		// Set before updateViews, so the list refresh sees the info as shown.
		showingTrackInfo = true;
		updateViews();
		showDialog(2);
	}

	/**
	 * Clears the track info and cancels the running lookup.
	 */
	void cancelTrackInfoTask() {
		trackTitle = null;
		trackArtist = null;
		trackAlbum = null;
		trackYear = null;
		trackComment = null;
		trackDescription = null;
		showingTrackInfo = false;
		stopLookup();
	}

	/**
	 * Puts the track info into the text of dialog 2.
	 */
	void applyTrackInfo() {
		// Six values in the order title, artist, album, year, comment, description.
		showInfo(trackTitle, trackArtist, trackAlbum,
			trackYear, trackComment, trackDescription);
	}

	/**
	 * Refreshes the list, the playing item marked.
	 */
	void updateViews() {
		refreshList();
	}

	@Override
	Intent loadIntent(String file) {
		return Audioplayer_1581389200_523300f6a3_PlaylistManager.createLoadIntent(this, file);
	}

	@Override
	String prefix() {
		return Audioplayer_1581389200_523300f6a3_PlaylistManager.getPrefsPrefix();
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1581389200_523300f6a3_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1581389200_523300f6a3_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	int[] arrays() {
		return new int[] {
			R.array.audioplayer_1581389200_523300f6a3_files,
			R.array.audioplayer_1581389200_523300f6a3_titles,
			R.array.audioplayer_1581389200_523300f6a3_descriptions,
			R.array.audioplayer_1581389200_523300f6a3_track_types };
	}

	@Override
	AudioResultLoader.ResultListener resultListener(AudioItem item) {
		return new Audioplayer_1581389200_523300f6a3_ResultListener(this, item);
	}

	@Override
	TrackInfoListener trackInfoListener(AudioItem item) {
		return new Audioplayer_1581389200_523300f6a3_TrackInfoListener(this, item);
	}

	@Override
	Runnable fallback(AudioItem item) {
		return new Audioplayer_1581389200_523300f6a3_FallbackRunnable(this, item);
	}

	@Override
	Runnable failure() {
		return new Audioplayer_1581389200_523300f6a3_ToastRunnable(this);
	}

	@Override
	String failedUrl() {
		// Null until the result listener records a message for code -3 or -1.
		return errorMessage;
	}
}
