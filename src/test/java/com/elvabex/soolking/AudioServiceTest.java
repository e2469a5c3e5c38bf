/*
 * Drives AudioService under Robolectric with a two-track playlist whose file URLs are registered
 * with ShadowMediaPlayer as 1000 ms media with no preparation delay. setUp stores the playlist in
 * the static AudioService.playlist before starting the service with ACTION_PLAY for track index 1,
 * then idles the main looper so playback begins; tearDown destroys the service and clears the
 * static field, which would otherwise carry over into the next test. The tests check that
 * ACTION_PLAY plays the chosen track, that ACTION_STOP ends it, and how the static playlist
 * callbacks react to a playlist's id.
 */
package com.elvabex.soolking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private ServiceController<AudioService> controller;

	@Before
	public void setUp() {
		// Records the shadow of each MediaPlayer the service creates; players.get(0) is its first
		// player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		final Playlist playlist = new Playlist("p", "Playlist");
		for (String url : new String[] {"file:///one.wav", "file:///two.wav"}) {
			playlist.tracks.add(new AudioItem(url, url, "", "file"));
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		// The service reads the playlist from this static field, so it must be set before the
		// start command.
		AudioService.playlist = playlist;
		controller = Robolectric.buildService(AudioService.class,
			new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 1))
			.create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		controller.destroy();
		AudioService.playlist = null;
	}

	@Test
	public void playsTheChosenTrackUntilStopped() {
		final ShadowMediaPlayer player = players.get(0);
		assertEquals(DataSource.toDataSource(app, Uri.parse("file:///two.wav")), player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

		controller.withIntent(new Intent(AudioService.ACTION_STOP)).startCommand(0, 2);

		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}

	@Test
	public void takesAReloadedPlaylistOfTheSameIdOnly() {
		final Playlist other = new Playlist("q", "Other");
		AudioService.onPlaylistLoaded(other);
		// A loaded playlist with another id leaves the current one in place.
		assertEquals("p", AudioService.playlist.id);

		final Playlist reloaded = new Playlist("p", "Reloaded");
		AudioService.onPlaylistLoaded(reloaded);
		assertSame(reloaded, AudioService.playlist);
	}

	@Test
	public void stopsWhenItsPlaylistIsExpanded() {
		// An expanded playlist with another id must not stop playback.
		AudioService.onPlaylistExpanded(new Playlist("q", "Other"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());

		// The same id "p" is expected to release the player and stop the service.
		AudioService.onPlaylistExpanded(new Playlist("p", "Before expanding"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}
}
