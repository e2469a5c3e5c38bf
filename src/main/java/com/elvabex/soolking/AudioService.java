package com.elvabex.soolking;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays one track of {@link #playlist} with a MediaPlayer. A player screen sets the playlist and
 * starts this service with ACTION_PLAY and the track index; ACTION_STOP stops and releases the
 * player.
 */
public class AudioService extends Service {
	static final String ACTION_PLAY = "com.elvabex.soolking.AudioService.action.PLAY";
	static final String ACTION_STOP = "com.elvabex.soolking.AudioService.action.STOP";
	static final String EXTRA_TRACK_INDEX = "com.elvabex.soolking.AudioService.extra.TRACK_INDEX";
	/**
	 * The playlist whose tracks are played. The playlist managers replace it from their worker
	 * threads.
	 */
	static volatile Playlist playlist;
	/**
	 * The running service, if any, so that onPlaylistExpanded can stop it.
	 */
	private static AudioService service;
	private MediaPlayer player;

	/**
	 * Takes the loaded playlist if it has the id of the playlist being played.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		final Playlist current = playlist;
		// A loaded playlist with another id, or any playlist while nothing is set, is ignored.
		if (current != null && current.id.equals(loaded.id)) {
			playlist = loaded;
		}
	}

	/**
	 * Stops the service if it plays the given playlist, since expanding replaces its tracks.
	 */
	static void onPlaylistExpanded(final Playlist expanded) {
		final Playlist current = playlist;
		if (current != null && current.id.equals(expanded.id)) {
			// Posted to the main thread because the managers call this from their worker threads.
			new Handler(Looper.getMainLooper()).post(() -> {
				if (service != null) {
					service.stopPlayer();
					service.stopSelf();
				}
			});
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		service = this;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			if (ACTION_PLAY.equals(intent.getAction())) {
				// A missing index plays track 0.
				play(intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
			} else if (ACTION_STOP.equals(intent.getAction())) {
				stopPlayer();
				stopSelf();
			}
		}
		// The service is not restarted after its process is killed. Playback comes back only with
		// a new ACTION_PLAY.
		return START_NOT_STICKY;
	}

	private void play(final int index) {
		// The previous player is released first, so only one plays at a time.
		stopPlayer();
		player = new MediaPlayer();
		// prepareAsync keeps the main thread free, and the track starts once preparation is done.
		player.setOnPreparedListener(MediaPlayer::start);
		try {
			// The index must lie within playlist.tracks; only IOException is caught here.
			player.setDataSource(this, Uri.parse(playlist.tracks.get(index).url));
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			stopPlayer();
		}
	}

	private void stopPlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onDestroy() {
		stopPlayer();
		// A newer instance that has already registered itself is left in place.
		if (service == this) {
			service = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
}
