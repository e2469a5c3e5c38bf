package com.elvabex.soolking;

import android.content.Intent;

/**
 * Player screen 7: the playlist of its own manager, and the track info of an item in dialog 2
 * through its callbacks.
 */
public class Audioplayer_1585458468_186606ae4b extends Audioplayer {
	/**
	 * The stream URL that last gave no audio.
	 */
	String errorMessage;
	/**
	 * The track info shown in dialog 2. All of these fields are null after resetTrackFields.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	/**
	 * True only once a full set of fields has been put in place. resetTrackFields makes it false
	 * again.
	 */
	boolean trackInfoReady;

	/**
	 * Fills the fields from the answer of a stream, its details where the track info listener
	 * leaves "", and shows dialog 2.
	 */
	static void applyAudioResult(Audioplayer_1585458468_186606ae4b player, AudioItem item, AudioResult result) {
		player.removeDialog(3);
		// Reset first, which also stops a lookup that is still running, before these fields are
		// set.
		resetTrackFields(player);
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoComment = result.toString();
		player.infoDescription = item.description;
		refreshTrackDisplay(player);
		player.trackInfoReady = true;
		notifyTrackChanged(player);
		player.showDialog(2);
	}

	/**
	 * Clears the track info and cancels the running lookup.
	 */
	static void resetTrackFields(Audioplayer_1585458468_186606ae4b player) {
		player.infoTitle = null;
		player.infoArtist = null;
		player.infoAlbum = null;
		player.infoGenre = null;
		player.infoComment = null;
		player.infoDescription = null;
		player.trackInfoReady = false;
		player.stopLookup();
	}

	/**
	 * Puts the track info into the text of dialog 2.
	 */
	static void refreshTrackDisplay(Audioplayer_1585458468_186606ae4b player) {
		player.showInfo(player.infoTitle, player.infoArtist, player.infoAlbum,
			player.infoGenre, player.infoComment, player.infoDescription);
	}

	/**
	 * Refreshes the list, the playing item marked.
	 */
	static void notifyTrackChanged(Audioplayer_1585458468_186606ae4b player) {
		player.refreshList();
	}

	@Override
	Intent loadIntent(String file) {
		// The intent, prefix and current playlist all come from this screen's own playlist
		// manager, through static calls.
		return Audioplayer_1585458468_186606ae4b_PlaylistManager.buildLoadIntent(this, file);
	}

	@Override
	String prefix() {
		return Audioplayer_1585458468_186606ae4b_PlaylistManager.getIntentPrefix();
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1585458468_186606ae4b_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1585458468_186606ae4b_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	int[] arrays() {
		// Kept in the order files, titles, descriptions, track types, the same order
		// PlaylistExpander.expand takes its arrays.
		return new int[] {
			R.array.audioplayer_1585458468_186606ae4b_files,
			R.array.audioplayer_1585458468_186606ae4b_titles,
			R.array.audioplayer_1585458468_186606ae4b_descriptions,
			R.array.audioplayer_1585458468_186606ae4b_track_types };
	}

	@Override
	AudioResultLoader.ResultListener resultListener(AudioItem item) {
		return new Audioplayer_1585458468_186606ae4b_ResultListener(this, item);
	}

	@Override
	TrackInfoListener trackInfoListener(AudioItem item) {
		return new Audioplayer_1585458468_186606ae4b_TrackInfoListener(this, item);
	}

	@Override
	Runnable fallback(AudioItem item) {
		return new Audioplayer_1585458468_186606ae4b_FallbackRunnable(this, item);
	}

	@Override
	Runnable failure() {
		return new Audioplayer_1585458468_186606ae4b_ToastRunnable(this);
	}

	@Override
	String failedUrl() {
		// The message the result listener kept for code -3 or -1. It is null if none has come yet.
		return errorMessage;
	}
}
