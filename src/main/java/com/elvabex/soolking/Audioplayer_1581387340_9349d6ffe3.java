package com.elvabex.soolking;

import android.content.Intent;

/**
 * Player screen 5: the playlist of its own manager, and the track info of an item in dialog 2
 * through its callbacks.
 */
public class Audioplayer_1581387340_9349d6ffe3 extends Audioplayer {
	/**
	 * The stream URL that last gave no audio.
	 */
	String trackInfoError;
	/**
	 * Track fields for dialog 2. They are null after resetTrackFields and "" where a path has no
	 * value.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoComment;
	String trackInfoLocation;
	/**
	 * True only once a filling path has finished; resetTrackFields sets it back to false.
	 */
	boolean trackInfoReady;

	/**
	 * Fills the fields from the answer of a stream, its details where the track info listener
	 * leaves "", and shows dialog 2.
	 */
	static void applyAudioResult(Audioplayer_1581387340_9349d6ffe3 player, AudioItem item, AudioResult result) {
		// Dialog 3 goes first, so it is never left open under dialog 2.
		player.removeDialog(3);
		// Every field is nulled before refilling, so nothing from the previous item survives.
		resetTrackFields(player);
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		// Only this path stores the result's text as the comment; the listener and the fallback
		// leave it "".
		player.trackInfoComment = result.toString();
		player.trackInfoLocation = item.url;
		refreshTrackDisplay(player);
		// Set before notifyTrackChanged, so the list refresh already sees the info as ready.
		player.trackInfoReady = true;
		notifyTrackChanged(player);
		player.showDialog(2);
	}

	/**
	 * Clears the track info and cancels the running lookup.
	 */
	static void resetTrackFields(Audioplayer_1581387340_9349d6ffe3 player) {
		player.trackInfoTitle = null;
		player.trackInfoArtist = null;
		player.trackInfoAlbum = null;
		player.trackInfoYear = null;
		player.trackInfoComment = null;
		player.trackInfoLocation = null;
		player.trackInfoReady = false;
		// stopLookup runs after the fields are nulled and the flag cleared.
		player.stopLookup();
	}

	/**
	 * Puts the track info into the text of dialog 2.
	 */
	static void refreshTrackDisplay(Audioplayer_1581387340_9349d6ffe3 player) {
		// Six values in the order title, artist, album, year, comment, location.
		player.showInfo(player.trackInfoTitle, player.trackInfoArtist, player.trackInfoAlbum,
			player.trackInfoYear, player.trackInfoComment, player.trackInfoLocation);
	}

	/**
	 * Refreshes the list, the playing item marked.
	 */
	static void notifyTrackChanged(Audioplayer_1581387340_9349d6ffe3 player) {
		player.refreshList();
	}

	@Override
	Intent loadIntent(String file) {
		return Audioplayer_1581387340_9349d6ffe3_PlaylistManager.newLoadIntent(this, file);
	}

	@Override
	String prefix() {
		return Audioplayer_1581387340_9349d6ffe3_PlaylistManager.getPrefix();
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1581387340_9349d6ffe3_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1581387340_9349d6ffe3_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	int[] arrays() {
		return new int[] {
			R.array.audioplayer_1581387340_9349d6ffe3_files,
			R.array.audioplayer_1581387340_9349d6ffe3_titles,
			R.array.audioplayer_1581387340_9349d6ffe3_descriptions,
			R.array.audioplayer_1581387340_9349d6ffe3_track_types };
	}

	@Override
	AudioResultLoader.ResultListener resultListener(AudioItem item) {
		return new Audioplayer_1581387340_9349d6ffe3_ResultListener(this, item);
	}

	@Override
	TrackInfoListener trackInfoListener(AudioItem item) {
		return new Audioplayer_1581387340_9349d6ffe3_TrackInfoListener(this, item);
	}

	@Override
	Runnable fallback(AudioItem item) {
		return new Audioplayer_1581387340_9349d6ffe3_FallbackRunnable(this, item);
	}

	@Override
	Runnable failure() {
		return new Audioplayer_1581387340_9349d6ffe3_ToastRunnable(this);
	}

	@Override
	String failedUrl() {
		// Null until the result listener records a message for code -3 or -1. Other codes leave it
		// as it was.
		return trackInfoError;
	}
}
