package com.elvabex.soolking;

import android.content.Intent;

/**
 * Player screen 1: the playlist of its own manager, and the track info of an item in dialog 2
 * through its callbacks.
 */
public class Audioplayer_1581378570_81a2f531fa extends Audioplayer {
	/**
	 * The stream URL that last gave no audio.
	 */
	String errorMessage;
	String itemTitle;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoExtra;
	String itemUrl;
	boolean trackInfoLoaded;

	/**
	 * Fills the fields from the answer of a stream, its details where the track info listener
	 * leaves "", and shows dialog 2.
	 */
	static void applyAudioResult(Audioplayer_1581378570_81a2f531fa player, AudioItem item, AudioResult result) {
		// Removing dialog 3, rather than just dismissing it, makes the next showDialog(3) build it
		// fresh.
		player.removeDialog(3);
		// Here the lookup has already finished, so its stopLookup only forgets it.
		resetTrackFields(player);
		player.itemTitle = item.title;
		// showInfo skips "" and null alike, so the dialog shows the title, the stream details and
		// the URL.
		player.infoTitle = "";
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoExtra = result.toString();
		player.itemUrl = item.url;
		refreshTrackDisplay(player);
		player.trackInfoLoaded = true;
		notifyTrackChanged(player);
		// Shown after refreshTrackDisplay, so onPrepareDialog takes the new text.
		player.showDialog(2);
	}

	/**
	 * Clears the track info and cancels the running lookup.
	 */
	static void resetTrackFields(Audioplayer_1581378570_81a2f531fa player) {
		player.itemTitle = null;
		player.infoTitle = null;
		player.infoArtist = null;
		player.infoAlbum = null;
		player.infoExtra = null;
		player.itemUrl = null;
		player.trackInfoLoaded = false;
		player.stopLookup();
	}

	/**
	 * Puts the track info into the text of dialog 2.
	 */
	static void refreshTrackDisplay(Audioplayer_1581378570_81a2f531fa player) {
		player.showInfo(player.itemTitle, player.infoTitle, player.infoArtist,
			player.infoAlbum, player.infoExtra, player.itemUrl);
	}

	/**
	 * Refreshes the list, the playing item marked.
	 */
	static void notifyTrackChanged(Audioplayer_1581378570_81a2f531fa player) {
		player.refreshList();
	}

	@Override
	Intent loadIntent(String file) {
		return Audioplayer_1581378570_81a2f531fa_PlaylistManager.createLoadIntent(this, file);
	}

	@Override
	String prefix() {
		return Audioplayer_1581378570_81a2f531fa_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1581378570_81a2f531fa_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1581378570_81a2f531fa_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	int[] arrays() {
		// Must keep the order that Audioplayer.expand reads by index: files, titles, descriptions,
		// track types.
		return new int[] {
			R.array.audioplayer_1581378570_81a2f531fa_files,
			R.array.audioplayer_1581378570_81a2f531fa_titles,
			R.array.audioplayer_1581378570_81a2f531fa_descriptions,
			R.array.audioplayer_1581378570_81a2f531fa_track_types };
	}

	@Override
	AudioResultLoader.ResultListener resultListener(AudioItem item) {
		return new Audioplayer_1581378570_81a2f531fa_ResultListener(this, item);
	}

	@Override
	TrackInfoListener trackInfoListener(AudioItem item) {
		return new Audioplayer_1581378570_81a2f531fa_TrackInfoListener(this, item);
	}

	@Override
	Runnable fallback(AudioItem item) {
		return new Audioplayer_1581378570_81a2f531fa_FallbackRunnable(this, item);
	}

	@Override
	Runnable failure() {
		return new Audioplayer_1581378570_81a2f531fa_ToastRunnable(this);
	}

	@Override
	String failedUrl() {
		// Null until it is set. After that, lookups for that URL are skipped.
		return errorMessage;
	}
}
