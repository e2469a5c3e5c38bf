package com.elvabex.soolking;

import android.content.Intent;

/**
 * Player screen 3: the playlist of its own manager, and the track info of an item in dialog 2
 * through its callbacks.
 */
public class Audioplayer_1581385866_5872d82271 extends Audioplayer {
	/**
	 * The stream URL that last gave no audio.
	 */
	String lastErrorUrl;
	/**
	 * Track fields for dialog 2. They are null after resetTrackFields and "" where a path has no
	 * value.
	 */
	String title;
	String artist;
	String album;
	String thumbnail;
	String comment;
	String from;
	/**
	 * True only once a filling path has finished; resetTrackFields sets it back to false.
	 */
	boolean trackInfoReady;

	/**
	 * Fills the fields from the answer of a stream, its details where the track info listener
	 * leaves "", and shows dialog 2.
	 */
	static void applyAudioResult(Audioplayer_1581385866_5872d82271 player, AudioItem item, AudioResult result) {
		player.removeDialog(3);
		resetTrackFields(player);
		// On this screen the url goes to from and title stays "". The item's own title is not
		// shown on this path.
		player.from = item.url;
		player.title = "";
		player.album = "";
		player.artist = "";
		// thumbnail holds the result's text form here. The listener and the fallback both set it
		// to "".
		player.thumbnail = result.toString();
		// comment takes the item's description on every path of this screen.
		player.comment = item.description;
		refreshTrackDisplay(player);
		// Set before notifyTrackChanged, so the list refresh already sees the info as ready.
		player.trackInfoReady = true;
		notifyTrackChanged(player);
		player.showDialog(2);
	}

	/**
	 * Clears the track info and cancels the running lookup.
	 */
	static void resetTrackFields(Audioplayer_1581385866_5872d82271 player) {
		player.title = null;
		player.artist = null;
		player.album = null;
		player.thumbnail = null;
		player.comment = null;
		player.from = null;
		player.trackInfoReady = false;
		// The fields are nulled and the flag cleared before stopLookup runs.
		player.stopLookup();
	}

	/**
	 * Puts the track info into the text of dialog 2.
	 */
	static void refreshTrackDisplay(Audioplayer_1581385866_5872d82271 player) {
		// The six values go in the order title, artist, album, thumbnail, comment, from.
		player.showInfo(player.title, player.artist, player.album,
			player.thumbnail, player.comment, player.from);
	}

	/**
	 * Refreshes the list, the playing item marked.
	 */
	static void notifyTrackChanged(Audioplayer_1581385866_5872d82271 player) {
		player.refreshList();
	}

	@Override
	Intent loadIntent(String file) {
		return Audioplayer_1581385866_5872d82271_PlaylistManager.createLoadIntent(this, file);
	}

	@Override
	String prefix() {
		return Audioplayer_1581385866_5872d82271_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1581385866_5872d82271_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1581385866_5872d82271_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	int[] arrays() {
		return new int[] {
			R.array.audioplayer_1581385866_5872d82271_files,
			R.array.audioplayer_1581385866_5872d82271_titles,
			R.array.audioplayer_1581385866_5872d82271_descriptions,
			R.array.audioplayer_1581385866_5872d82271_track_types };
	}

	@Override
	AudioResultLoader.ResultListener resultListener(AudioItem item) {
		return new Audioplayer_1581385866_5872d82271_ResultListener(this, item);
	}

	@Override
	TrackInfoListener trackInfoListener(AudioItem item) {
		return new Audioplayer_1581385866_5872d82271_TrackInfoListener(this, item);
	}

	@Override
	Runnable fallback(AudioItem item) {
		return new Audioplayer_1581385866_5872d82271_FallbackRunnable(this, item);
	}

	@Override
	Runnable failure() {
		return new Audioplayer_1581385866_5872d82271_ToastRunnable(this);
	}

	@Override
	String failedUrl() {
		// Null until the result listener records a url for code -3 or -1.
		return lastErrorUrl;
	}
}
