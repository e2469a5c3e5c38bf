/*
 * Starts player screens through Screens.start and checks the titles they list, the saving of their
 * playlist, taps that start AudioService, and the info dialog a long press shows. AsyncTask work
 * runs at once on the calling thread, so one long press followed by one idle of the main looper
 * yields the finished dialog. Tags come from ShadowMediaMetadataRetriever for the bundled raw
 * tone, and stream details come from a local HTTP server that answers with a chosen content type
 * and an icy-name header. info() returns the message of the latest dialog, which must be a showing
 * AlertDialog.
 */
package com.elvabex.soolking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
	/**
	 * The raw tone resource the playlist items point at; tag() attaches metadata to it, and most
	 * expected file infos end with it.
	 */
	private static final String TONE = "android.resource://com.elvabex.soolking/raw/tone";

	private final Application application = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/**
	 * Counts requests to /stream, so a test can show that a second long press reused the first
	 * answer.
	 */
	private final AtomicInteger requests = new AtomicInteger();

	@Before
	public void setUp() {
		// Lookups run their background work at once; their results still come through the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// The server exists only in tests that called serve().
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void startListsTheExpandedPlaylistAndSavesIt() {
		final Audioplayer_1581378570_81a2f531fa screen = Screens.start(Audioplayer_1581378570_81a2f531fa.class);

		// Titles are joined with "|" by titles(), in list order.
		assertEquals("Tone A|Tone B|Live stream", titles(screen));
		final Playlist playlist = Audioplayer_1581378570_81a2f531fa_PlaylistManager.getCurrentPlaylist();
		assertEquals("Audioplayer_1581378570_81a2f531fa", playlist.id);
		assertEquals("Player 1", playlist.name);
		// The playlist is saved as the playlist id plus "_playlist.json" in the app's files
		// directory.
		assertTrue(application.getFileStreamPath("Audioplayer_1581378570_81a2f531fa_playlist.json").exists());

		// A second start lists the saved playlist without expanding it again.
		final Audioplayer_1581378570_81a2f531fa again = Screens.start(Audioplayer_1581378570_81a2f531fa.class);
		assertEquals("Tone A|Tone B|Live stream", titles(again));
		// The second start is expected to leave the playlist status FRESH.
		assertEquals(PlaylistStatus.FRESH,
			Audioplayer_1581378570_81a2f531fa_PlaylistManager.getStatus(application));
	}

	@Test
	public void longPressOnATaggedFileShowsItsTags() {
		final Audioplayer_1581378570_81a2f531fa screen = Screens.start(Audioplayer_1581378570_81a2f531fa.class);
		tag(TONE);

		longPress(screen, 0);

		// Screen 1 shows the item title, then the title, artist and album tags, then the URL; year
		// and genre are left out.
		assertEquals("Tone A\nSong\nSinger\nRecord\n" + TONE, info());
	}

	@Test
	public void longPressOnAFileThatCannotBeOpenedShowsTheToast() {
		final Audioplayer_1581378570_81a2f531fa screen = Screens.start(Audioplayer_1581378570_81a2f531fa.class);
		// Makes setDataSource throw for the tone, which TrackInfoLoader catches and turns into its
		// failure, here the unable_to_get_track_info toast.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(application, Uri.parse(TONE)),
			new IllegalArgumentException());

		longPress(screen, 1);

		assertEquals(application.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// No info dialog followed dialog 3.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void longPressOnAnAudioStreamShowsItsDetails() throws Exception {
		final Audioplayer_1581378570_81a2f531fa screen = Screens.start(Audioplayer_1581378570_81a2f531fa.class);
		final String url = serve("audio/mpeg");
		// Points item 2 at the local server in place of its own URL.
		screen.playlist.tracks.get(2).url = url;

		longPress(screen, 2);

		// For a stream the dialog shows the item title, the icy-name header, the content type and
		// the URL.
		assertEquals("Live stream\nTest Radio\naudio/mpeg\n" + url, info());
	}

	@Test
	public void streamWithoutAudioShowsTheFallbackAndIsNotAskedAgain() throws Exception {
		final Audioplayer_1581378570_81a2f531fa screen = Screens.start(Audioplayer_1581378570_81a2f531fa.class);
		final String url = serve("text/html");
		screen.playlist.tracks.get(2).url = url;

		longPress(screen, 2);

		// A stream that is not audio sets errorMessage to its URL and shows only the item title
		// and the URL.
		assertEquals(url, screen.errorMessage);
		assertEquals("Live stream\n" + url, info());
		// Dismissed so that info() after the second press finds a dialog shown again.
		ShadowDialog.getLatestDialog().dismiss();

		longPress(screen, 2);

		assertEquals("Live stream\n" + url, info());
		// One request in all: the second press used the stored answer and did not ask the server
		// again.
		assertEquals(1, requests.get());
	}

	@Test
	public void tapPlaysTheItem() {
		final Audioplayer_1581378570_81a2f531fa screen = Screens.start(Audioplayer_1581378570_81a2f531fa.class);

		shadowOf(screen.getListView()).performItemClick(1);

		final Intent intent = shadowOf(application).getNextStartedService();
		assertEquals(AudioService.class.getName(), intent.getComponent().getClassName());
		assertEquals(AudioService.ACTION_PLAY, intent.getAction());
		assertEquals(1, intent.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
		// The screen hands its own playlist instance to AudioService through the static field.
		assertSame(screen.playlist, AudioService.playlist);
		// The tapped item's title gets the "▶ " prefix.
		assertEquals("Tone A|▶ Tone B|Live stream", titles(screen));
	}

	@Test
	public void screen2ShowsItsFields() {
		assertFileInfo(Audioplayer_1581385393_6462850433.class, "Tone A\nSinger\nRecord\nPop\n" + TONE);
	}

	@Test
	public void screen3ShowsItsFields() {
		assertFileInfo(Audioplayer_1581385866_5872d82271.class,
			"Song\nSinger\nRecord\nA short placeholder tone\n" + TONE);
	}

	@Test
	public void screen4ShowsItsFields() {
		assertFileInfo(Audioplayer_1581386177_3c8dc56128.class, "Tone A\nSong\nSinger\nRecord\n" + TONE);
	}

	@Test
	public void screen5ShowsItsFields() {
		assertFileInfo(Audioplayer_1581387340_9349d6ffe3.class, "Tone A\nSinger\nRecord\n2020\n" + TONE);
	}

	@Test
	public void screen6ShowsItsFields() {
		assertFileInfo(Audioplayer_1581389200_523300f6a3.class,
			"Tone A\nSinger\nRecord\n2020\nA short placeholder tone");
	}

	@Test
	public void screen7ShowsItsFields() {
		assertFileInfo(Audioplayer_1585458468_186606ae4b.class,
			"Tone A\nSinger\nRecord\nPop\nA short placeholder tone");
	}

	/**
	 * Starts the screen, tags the tone, long-presses item 0 and compares the dialog; each expected
	 * string shows which fields that screen lists, e.g. screen 6 ends with a further text in place
	 * of the URL.
	 */
	private void assertFileInfo(Class<? extends Audioplayer> screenClass, String expected) {
		final Audioplayer screen = Screens.start(screenClass);
		tag(TONE);

		longPress(screen, 0);

		assertEquals(expected, info());
	}

	/**
	 * Sets all five tags so that each screen's choice of fields shows in its dialog.
	 */
	private void tag(String url) {
		final DataSource source = DataSource.toDataSource(application, Uri.parse(url));
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
	}

	/**
	 * Serves a stream named "Test Radio" with the given content type on 127.0.0.1 and returns its URL.
	 */
	private String serve(String contentType) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/stream", exchange -> {
			requests.incrementAndGet();
			exchange.getResponseHeaders().add("Content-Type", contentType);
			exchange.getResponseHeaders().add("icy-name", "Test Radio");
			// Length -1 sends the headers with no body, and close ends the exchange; only the
			// headers are read.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	private static void longPress(Audioplayer screen, int position) {
		final ListView list = screen.getListView();
		// Calls the long-click listener directly with no view and the position as id, then idles
		// the looper so the posted result and its dialog run.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The message of the info dialog, which must be showing.
	 */
	private static String info() {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// The progress dialog is not the answer; an info dialog must have followed it.
		assertFalse(dialog instanceof ProgressDialog);
		assertTrue(dialog.isShowing());
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	private static String titles(Audioplayer screen) {
		final ListAdapter adapter = screen.getListAdapter();
		final StringBuilder titles = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The separator is put before every title but the first, e.g. "Tone A|Tone B|Live
			// stream".
			titles.append(i > 0 ? "|" : "").append(adapter.getItem(i));
		}
		return titles.toString();
	}
}
