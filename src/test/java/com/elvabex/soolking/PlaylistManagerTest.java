/*
 * Robolectric tests that drive the playlist manager services with intents and check the local
 * broadcasts they send back. Each request goes through onHandleIntent on the test thread, and the
 * main looper is then idled so that the receiver registered in setUp collects the broadcasts.
 * Between tests the static current playlist and AudioService.playlist carry state, so setUp clears
 * both. A shared helper repeats the expand, save and load checks for the seven other manager
 * classes, each under its own action prefix.
 */
package com.elvabex.soolking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys use this one fixed prefix for every manager class, while actions use the
	 * per-class prefix.
	 */
	private static final String EXTRA = "com.elvabex.soolking.PlaylistManager.extra.";
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000.
	 */
	private static final long DAY = 86400000L;
	private final Application app = RuntimeEnvironment.getApplication();
	private final String prefix = prefix(Audioplayer_1581378570_81a2f531fa_PlaylistManager.class);
	/**
	 * Filled on the main looper by the receiver from listen, in the order the broadcasts arrive.
	 */
	private List<Intent> received;
	private Audioplayer_1581378570_81a2f531fa_PlaylistManager manager;

	/**
	 * The current playlist and AudioService.playlist are static, so without this reset one test's
	 * playlist would leak into the next.
	 */
	@Before
	public void setUp() {
		Audioplayer_1581378570_81a2f531fa_PlaylistManager.setCurrentPlaylist(null);
		AudioService.playlist = null;
		received = listen(prefix);
		manager = Robolectric.buildIntentService(
			Audioplayer_1581378570_81a2f531fa_PlaylistManager.class).create().get();
	}

	/**
	 * For example, Audioplayer_1581378570_81a2f531fa_PlaylistManager gives
	 * com.elvabex.soolking.Audioplayer_1581378570_81a2f531fa.PlaylistManager.
	 */
	private static String prefix(Class<?> managerClass) {
		return "com.elvabex.soolking." + managerClass.getSimpleName().replace("_PlaylistManager", "")
			+ ".PlaylistManager.";
	}

	private List<Intent> listen(String prefix) {
		final List<Intent> intents = new ArrayList<>();
		final IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + name);
		}
		// An intent that carries categories matches only if the filter lists each of them, so this
		// lets broadcasts tagged with the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				intents.add(intent);
			}
		}, filter);
		return intents;
	}

	/**
	 * The action takes the per-class prefix, but the filename extra always uses EXTRA.
	 */
	private static Intent intent(String prefix, String action, String filename) {
		return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
	}

	private static Intent load(String prefix, String filename, long maxAge) {
		return intent(prefix, "LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/** Four files, three titles: the fourth track gets an empty title. */
	private static Intent expand(String prefix, String filename) {
		return intent(prefix, "EXPAND", filename)
			.putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
			.putExtra(EXTRA + "TITLES_RES_ID", android.R.array.organizationTypes)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.imProtocols)
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/**
	 * A playlist with every metadata field set and one track, so a save and load round trip can be
	 * checked field by field.
	 */
	private static Playlist playlist(String id) {
		final Playlist playlist = new Playlist(id, "Name of " + id);
		playlist.author = "author";
		playlist.imageUrl = "image";
		playlist.description = "description";
		playlist.language = "fr";
		playlist.tracks.add(new AudioItem("One", "file:///one.wav", "first", "file"));
		return playlist;
	}

	/**
	 * Broadcasts are posted to the main looper, so they reach the list only after idle. The last
	 * one is returned, or null if the request sent none.
	 */
	private Intent handle(Intent intent) {
		received.clear();
		manager.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return received.isEmpty() ? null : received.get(received.size() - 1);
	}

	/**
	 * The current playlist is cleared after saving so that a later load in the same test must read
	 * the file.
	 */
	private void saveAs(Playlist playlist, String filename) {
		Audioplayer_1581378570_81a2f531fa_PlaylistManager.setCurrentPlaylist(playlist);
		handle(intent(prefix, "SAVE", filename));
		Audioplayer_1581378570_81a2f531fa_PlaylistManager.setCurrentPlaylist(null);
	}

	/**
	 * The JSON is cut off after its first key, so parsing fails while the file exists; this
	 * separates ERROR_LOADING from NOT_FOUND.
	 */
	private void writeBroken(String filename) throws IOException {
		try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write("{\"id\": ".getBytes(StandardCharsets.UTF_8));
		}
	}

	private PlaylistStatus status() {
		return Audioplayer_1581378570_81a2f531fa_PlaylistManager.getStatus(app);
	}

	/** The expanded playlist: the metadata of its source and one track per file. */
	private void assertExpanded(String id, Playlist playlist) {
		// Platform string arrays act as fixtures: each file entry becomes a track URL and each
		// description is matched by position.
		final String[] files = app.getResources().getStringArray(android.R.array.emailAddressTypes);
		final String[] descriptions = app.getResources().getStringArray(android.R.array.postalAddressTypes);
		assertEquals(id, playlist.id);
		assertEquals(Arrays.asList("Name of " + id, "author", "image", "description", "fr"), Arrays.asList(
			playlist.name, playlist.author, playlist.imageUrl, playlist.description, playlist.language));
		assertEquals(4, playlist.tracks.size());
		for (int i = 0; i < 4; i++) {
			assertEquals(files[i], playlist.tracks.get(i).url);
			assertEquals(descriptions[i], playlist.tracks.get(i).description);
		}
		assertEquals(app.getResources().getStringArray(android.R.array.organizationTypes)[2],
			playlist.tracks.get(2).title);
		// There is no fourth title, so the expected title is empty.
		assertEquals("", playlist.tracks.get(3).title);
		assertEquals(app.getResources().getStringArray(android.R.array.imProtocols)[3],
			playlist.tracks.get(3).type);
	}

	@Test
	public void loadOfFreshPlaylistBroadcastsItsIdAndHandsItToAudioService() {
		saveAs(playlist("p1"), "p1.json");
		// This is a playing playlist with the same id but a different object; afterwards
		// AudioService must hold the very object that was loaded.
		AudioService.playlist = new Playlist("p1", "playing");

		final Intent loaded = handle(load(prefix, "p1.json", DAY));

		assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("p1.json", loaded.getStringExtra(EXTRA + "FILENAME"));
		final Playlist playlist = Audioplayer_1581378570_81a2f531fa_PlaylistManager.getCurrentPlaylist();
		assertEquals("fr", playlist.language);
		assertEquals("file:///one.wav", playlist.tracks.get(0).url);
		assertSame(playlist, AudioService.playlist);
		assertEquals(PlaylistStatus.FRESH, status());
	}

	@Test
	public void loadOfFileOlderThanMaxAgeOrDatedInTheFutureIsStale() {
		saveAs(playlist("p2"), "p2.json");
		final long now = System.currentTimeMillis();
		// With a max age of one day, a file modified two days ago is too old, and one dated a day
		// ahead is in the future; both should give STALE.
		for (long modified : new long[] {now - 2 * DAY, now + DAY}) {
			// setLastModified returns false when the time cannot be set; the assert stops the loop
			// from checking a file with an unchanged date.
			assertTrue(app.getFileStreamPath("p2.json").setLastModified(modified));

			final Intent notLoaded = handle(load(prefix, "p2.json", DAY));

			assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
			assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
		}
		assertNull(Audioplayer_1581378570_81a2f531fa_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void loadOfMissingOrUnparsableFileIsNotLoaded() throws Exception {
		// Each load in this class passes a max age of 0 when age is not under test, and loads with
		// it still succeed on files written moments before.
		Intent notLoaded = handle(load(prefix, "missing.json", 0L));
		assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
		assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

		writeBroken("broken.json");
		notLoaded = handle(load(prefix, "broken.json", 0L));
		assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
		assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
		assertNull(Audioplayer_1581378570_81a2f531fa_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandWithSaveAfterExpandingBroadcastsExpandedAndWritesTheFile() {
		Audioplayer_1581378570_81a2f531fa_PlaylistManager.setCurrentPlaylist(playlist("p3"));

		handle(expand(prefix, "p3.json"));

		// handle returned only the last broadcast, so both are read from received: expanding comes
		// first, then the save that SAVE_AFTER_EXPANDING asks for.
		assertEquals(Arrays.asList(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED"),
			Arrays.asList(received.get(0).getAction(), received.get(1).getAction()));
		assertEquals("p3", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.SAVED, status());
		assertExpanded("p3", Audioplayer_1581378570_81a2f531fa_PlaylistManager.getCurrentPlaylist());

		Audioplayer_1581378570_81a2f531fa_PlaylistManager.setCurrentPlaylist(null);
		// After clearing the playlist, this reloads the expanded one from disk to show that the
		// saved file holds the same tracks.
		handle(load(prefix, "p3.json", 0L));
		assertExpanded("p3", Audioplayer_1581378570_81a2f531fa_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandWithoutCurrentPlaylistOrItsArraysIsAnError() {
		final Intent error = handle(expand(prefix, "none.json"));

		assertEquals(prefix + "broadcast.ERROR", error.getAction());
		assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		// There is no playlist to take an id from, so the error carries none, and nothing is
		// written.
		assertFalse(error.hasExtra(EXTRA + "PLAYLIST_ID"));
		assertFalse(app.getFileStreamPath("none.json").exists());

		// Without the ids of the string arrays there is nothing to expand from.
		Audioplayer_1581378570_81a2f531fa_PlaylistManager.setCurrentPlaylist(playlist("p8"));
		// The same intent minus the four resource-id extras.
		final Intent noArrays = handle(intent(prefix, "EXPAND", "p8.json"));
		assertEquals(prefix + "broadcast.ERROR", noArrays.getAction());
		assertEquals("ERROR_EXPANDING", noArrays.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void saveWritesTheCurrentPlaylistAndFailsWithoutOne() {
		Audioplayer_1581378570_81a2f531fa_PlaylistManager.setCurrentPlaylist(playlist("p4"));

		Intent saved = handle(intent(prefix, "SAVE", "p4.json"));

		assertEquals(prefix + "broadcast.PLAYLIST_SAVED", saved.getAction());
		assertEquals("p4.json", saved.getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, status());
		Audioplayer_1581378570_81a2f531fa_PlaylistManager.setCurrentPlaylist(null);
		handle(load(prefix, "p4.json", 0L));
		assertEquals("Name of p4", Audioplayer_1581378570_81a2f531fa_PlaylistManager.getCurrentPlaylist().name);

		Audioplayer_1581378570_81a2f531fa_PlaylistManager.setCurrentPlaylist(null);
		// With no current playlist, a save must fail without creating the file.
		saved = handle(intent(prefix, "SAVE", "p5.json"));
		assertEquals(prefix + "broadcast.ERROR", saved.getAction());
		assertEquals("ERROR_SAVING", saved.getStringExtra(EXTRA + "STATUS"));
		assertFalse(app.getFileStreamPath("p5.json").exists());
	}

	@Test
	public void cancelDuringLoadReportsCancelledAndKeepsThePlaylists() throws Exception {
		// A named pipe holds the load in openFileInput until the test writes the file's content.
		final File pipe = app.getFileStreamPath("slow.json");
		pipe.getParentFile().mkdirs();
		// mkfifo must exit with 0, otherwise the pipe was never made and the timing below does not
		// hold.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		final Playlist current = playlist("p6");
		Audioplayer_1581378570_81a2f531fa_PlaylistManager.setCurrentPlaylist(current);
		final Playlist playing = new Playlist("p6", "playing");
		AudioService.playlist = playing;

		// The load runs on its own thread, which blocks while opening the pipe for reading until
		// the test opens it for writing.
		final Thread worker = new Thread(() -> manager.onHandleIntent(load(prefix, "slow.json", 0L)));
		worker.start();
		// Opening the pipe for writing returns once the loader has opened it for reading.
		try (FileOutputStream out = new FileOutputStream(pipe)) {
			// CANCEL goes through onStartCommand, not onHandleIntent, because it has to act while
			// the load is still blocked on the worker thread.
			manager.onStartCommand(intent(prefix, "CANCEL", null), 0, 2);
			// The content written after the cancel is valid, so only the cancel can explain an
			// error result.
			out.write("{\"id\": \"p6\", \"name\": \"new\", \"tracks\": []}".getBytes(StandardCharsets.UTF_8));
		}
		// The join has a ten-second limit, so a load that never finishes lets the test continue to
		// fail on its assertions instead of hanging.
		worker.join(10000);
		shadowOf(Looper.getMainLooper()).idle();

		// handle is not used here, so received still holds everything since setUp, and only its
		// last entry is checked.
		final Intent error = received.get(received.size() - 1);
		assertEquals(prefix + "broadcast.ERROR", error.getAction());
		assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
		assertSame(current, Audioplayer_1581378570_81a2f531fa_PlaylistManager.getCurrentPlaylist());
		assertSame(playing, AudioService.playlist);
	}

	@Test
	public void cancelBeforeLoadSaveOrExpandHoldsAndACancelledSaveFails() throws Exception {
		final Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist("p7"));
		// The state is set directly, which shows the loader checking it before it writes anything.
		saver.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		try {
			// A cancelled save has to end in an IOException; the fail call catches a save that
			// returns normally.
			saver.save(app, "p7.json");
			fail("a cancelled save must fail");
		} catch (IOException expected) {
			assertTrue(saver.isCancelled());
		}
		assertFalse(app.getFileStreamPath("p7.json").exists());

		saveAs(playlist("p7"), "p7.json");
		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// A cancelled load returns without throwing and leaves nothing for readPlaylist to return.
		loader.load(app, "p7.json");
		assertTrue(loader.isCancelled());
		assertNull(loader.readPlaylist(app));

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p7", "name");
		expander.cancel();
		// Once cancelled, the expander ignores its input: a file is given, yet build returns no
		// tracks.
		assertTrue(expander.expand(new String[] {"a.wav"}, new String[0], new String[0], new String[0]).isCancelled());
		assertTrue(expander.build().tracks.isEmpty());
	}

	/**
	 * Then a file that does not parse is not loaded, with ERROR_LOADING, and an expand without
	 * the ids of its string arrays is an error.
	 */
	private void assertExpandsSavesAndLoads(Class<? extends IntentService> managerClass,
			Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) throws IOException {
		final String prefix = prefix(managerClass);
		final List<Intent> intents = listen(prefix);
		// The filename comes from the class name, so each manager writes its own file and cannot
		// read another one's output.
		final String filename = managerClass.getSimpleName() + ".json";
		setPlaylist.accept(playlist("other"));
		// buildIntentService with an intent followed by handleIntent runs onHandleIntent with that
		// intent on the test thread.
		Robolectric.buildIntentService(managerClass, expand(prefix, filename)).create().handleIntent();
		setPlaylist.accept(null);
		Robolectric.buildIntentService(managerClass, load(prefix, filename, 0L)).create().handleIntent();
		// The broadcasts from both requests wait on the main looper until here, and they are
		// delivered in the order they were posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertExpanded("other", getPlaylist.get());
		writeBroken("broken.json");
		Robolectric.buildIntentService(managerClass, load(prefix, "broken.json", 0L)).create().handleIntent();
		Robolectric.buildIntentService(managerClass, intent(prefix, "EXPAND", filename)).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();

		final List<String> actions = new ArrayList<>();
		for (Intent intent : intents) {
			// A missing STATUS extra shows as "null", so a successful broadcast reads, for
			// example, "…broadcast.PLAYLIST_LOADED null".
			actions.add(intent.getAction() + " " + intent.getStringExtra(EXTRA + "STATUS"));
		}
		// Each call registers its own receiver for its own prefix, so intents holds only this
		// manager's five broadcasts.
		assertEquals(Arrays.asList(prefix + "broadcast.PLAYLIST_EXPANDED null", prefix + "broadcast.PLAYLIST_SAVED null",
			prefix + "broadcast.PLAYLIST_LOADED null", prefix + "broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING",
			prefix + "broadcast.ERROR ERROR_EXPANDING"), actions);
	}

	@Test
	public void theOtherSevenManagersExpandSaveAndLoadThroughTheSameNames() throws IOException {
		assertExpandsSavesAndLoads(Audioplayer_1581377688_53dfe4a5c0_PlaylistManager.class,
			Audioplayer_1581377688_53dfe4a5c0_PlaylistManager::setCurrentPlaylist,
			Audioplayer_1581377688_53dfe4a5c0_PlaylistManager::getCurrentPlaylist);
		assertExpandsSavesAndLoads(Audioplayer_1581385393_6462850433_PlaylistManager.class,
			Audioplayer_1581385393_6462850433_PlaylistManager::setCurrentPlaylist,
			Audioplayer_1581385393_6462850433_PlaylistManager::getCurrentPlaylist);
		assertExpandsSavesAndLoads(Audioplayer_1581385866_5872d82271_PlaylistManager.class,
			Audioplayer_1581385866_5872d82271_PlaylistManager::setCurrentPlaylist,
			Audioplayer_1581385866_5872d82271_PlaylistManager::getCurrentPlaylist);
		assertExpandsSavesAndLoads(Audioplayer_1581386177_3c8dc56128_PlaylistManager.class,
			Audioplayer_1581386177_3c8dc56128_PlaylistManager::setCurrentPlaylist,
			Audioplayer_1581386177_3c8dc56128_PlaylistManager::getCurrentPlaylist);
		// These two managers expose the playlist as setLoadedPlaylist and getLoadedPlaylist; the
		// helper takes the accessors as functions so both naming styles share one check.
		assertExpandsSavesAndLoads(Audioplayer_1581387340_9349d6ffe3_PlaylistManager.class,
			Audioplayer_1581387340_9349d6ffe3_PlaylistManager::setLoadedPlaylist,
			Audioplayer_1581387340_9349d6ffe3_PlaylistManager::getLoadedPlaylist);
		assertExpandsSavesAndLoads(Audioplayer_1581389200_523300f6a3_PlaylistManager.class,
			Audioplayer_1581389200_523300f6a3_PlaylistManager::setLoadedPlaylist,
			Audioplayer_1581389200_523300f6a3_PlaylistManager::getLoadedPlaylist);
		assertExpandsSavesAndLoads(Audioplayer_1585458468_186606ae4b_PlaylistManager.class,
			Audioplayer_1585458468_186606ae4b_PlaylistManager::setCurrentPlaylist,
			Audioplayer_1585458468_186606ae4b_PlaylistManager::getCurrentPlaylist);
	}
}
