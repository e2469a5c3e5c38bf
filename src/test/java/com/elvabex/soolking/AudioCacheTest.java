package com.elvabex.soolking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Broadcast actions are PREFIX + "broadcast." + name and command actions are PREFIX +
	 * "action." + name, as the receiver in setUp and action() build them.
	 */
	private static final String PREFIX = "com.elvabex.soolking.AudioCache.";
	/**
	 * Extra that carries the URL of the item a command is about, used for DOWNLOAD, DELETE and the
	 * FileDownloader cancel.
	 */
	private static final String FROM_URI = "com.elvabex.soolking.extra.FROM_URI";
	/**
	 * Extra that carries the name of the cache file for SAVE_CACHE and LOAD_CACHE.
	 */
	private static final String FILENAME = "com.elvabex.soolking.extra.FILENAME";
	/**
	 * Thirteen bytes served as the body of /song.mp3; the download test compares the cached file
	 * with them byte for byte.
	 */
	private static final byte[] AUDIO = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0, 1, 2, 3};

	private final Application app = RuntimeEnvironment.getApplication();
	/** The AudioCache broadcasts received, without their prefix. */
	private final List<String> received = new ArrayList<>();
	/** One instance of each plain service, as Android keeps it while it runs. */
	private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
	/**
	 * A cached pool gives each exchange its own thread, so a handler sleeping in /stalled.mp3 does
	 * not hold back the /song.mp3 request that the stalled-download test makes after cancelling.
	 */
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(pool);
		server.createContext("/song.mp3", exchange -> answer(exchange, "audio/mpeg", AUDIO));
		// Ten zero bytes with an HTML content type; the tests expect a download of it to end in
		// ERROR and leave no file.
		server.createContext("/page.html", exchange -> answer(exchange, "text/html; charset=utf-8", new byte[10]));
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Announces 50,000,000 bytes but writes 1000 chunks of 1000 bytes, 20 ms apart, so the
			// transfer runs for about 20 s and is still going when the cancel test fires.
			exchange.sendResponseHeaders(200, 50_000_000);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 1000; i++) {
					out.write(new byte[1000]);
					out.flush();
					Thread.sleep(20);
				}
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
		});
		server.createContext("/stalled.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Announces 1,000,000 bytes, sends only 4096 and then holds the connection open, so
			// the client blocks in a read that no further data will end.
			exchange.sendResponseHeaders(200, 1_000_000);
			exchange.getResponseBody().write(new byte[4096]);
			exchange.getResponseBody().flush();
			try {
				// Ends early when tearDown's shutdownNow interrupts this thread.
				Thread.sleep(60_000);
			} catch (InterruptedException e) {
				// the test is over
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		IntentFilter filter = new IntentFilter();
		// The receiver sees only these seven broadcasts, so a wait on any other name would run
		// into the 10 s timeout.
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
			filter.addAction(PREFIX + "broadcast." + action);
		}
		// An IntentFilter matches only if every category of the intent is in the filter, so
		// broadcasts that carry the default category need it listed here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps only the name, e.g. PREFIX + "broadcast.DOWNLOADED" is stored as
				// "DOWNLOADED".
				received.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Only the plain services that runUntil created are destroyed; controllers a test builds
		// itself are left as they are.
		for (ServiceController<?> controller : running.values()) {
			controller.destroy();
		}
		server.stop(0);
		// shutdownNow interrupts the handler threads still sleeping in the slow and stalled
		// handlers.
		pool.shutdownNow();
	}

	/**
	 * Sends the whole body with its exact length; closing the stream ends the exchange.
	 */
	private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Runs the services started so far and idles the main looper, again and again, until done
	 * holds: intent services one intent at a time, plain services through one instance each.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void runUntil(BooleanSupplier done) throws Exception {
		long deadline = System.currentTimeMillis() + 10_000;
		// One start id counter across the plain services, so their start commands get 1, 2, 3 and
		// so on in order.
		int startId = 0;
		while (true) {
			Intent intent;
			// getNextStartedService removes each intent from the queue, unlike
			// peekNextStartedService, and the loop also picks up services started while it runs.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				Class type = Class.forName(intent.getComponent().getClassName());
				if (IntentService.class.isAssignableFrom(type)) {
					// Each intent gets a fresh intent service that is created, handles that one
					// intent and is destroyed.
					Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
				} else {
					// The first start of a type creates the service and later starts reuse it, so
					// its state carries from one command to the next.
					ServiceController<?> controller = running.computeIfAbsent(type,
							t -> Robolectric.buildService((Class<? extends Service>)t).create());
					controller.withIntent(intent).startCommand(0, ++startId);
				}
			}
			// Runs the work posted to the main thread, such as queued local broadcasts and results
			// handed back from background threads.
			shadowOf(Looper.getMainLooper()).idle();
			// The condition is checked after each pass, so runUntil(() -> true) makes exactly one
			// pass.
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			// The short sleep gives download and server threads time to make progress between
			// passes.
			Thread.sleep(10);
		}
	}

	/**
	 * For example, action("DOWNLOAD", FROM_URI, url) gives PREFIX + "action.DOWNLOAD" with url in
	 * the extra; no component is set because the controller delivers it straight to its service.
	 */
	private static Intent action(String action, String extra, String value) {
		return new Intent(PREFIX + "action." + action).putExtra(extra, value);
	}

	/**
	 * Reads a saved cache file from the app's files directory into a fresh map, with no removal
	 * listener, to check what a save wrote; the 10 is the entry limit, which
	 * fullMapDropsOldestEntryAndDeletesItsFile shows with 2.
	 */
	private AudioCacheMap readCacheFile(String fileName) throws Exception {
		AudioCacheMap map = new AudioCacheMap(10, null);
		try (InputStream in = new FileInputStream(app.getFileStreamPath(fileName))) {
			map.readFrom(in);
		}
		return map;
	}

	@Test
	public void downloadIsKeptAnsweredFromCacheAndDeleted() throws Exception {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService cache = controller.get();
		String url = base + "/song.mp3";
		// The DOWNLOAD command goes straight to this instance; any work it starts is run by
		// runUntil.
		controller.withIntent(action("DOWNLOAD", FROM_URI, url)).startCommand(0, 1);
		runUntil(() -> received.contains("DOWNLOADED"));
		File file = new File(cache.getItemPath(url));
		assertEquals(cache.getCacheDirectory(), file.getParent());
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getCacheItem(url).status);
		assertTrue(received.contains("DOWNLOADING"));

		// A second request for a cached URL is expected to return true, start no service and
		// answer only with ALREADY_IN_CACHE and a stopped foreground.
		assertTrue(cache.downloadFile(url));
		assertNull(shadowOf(app).peekNextStartedService());
		runUntil(() -> received.contains("ALREADY_IN_CACHE"));
		assertTrue(shadowOf(cache).isForegroundStopped());

		// Start id 2, because 1 went to the DOWNLOAD command.
		controller.withIntent(action("DELETE", FROM_URI, url)).startCommand(0, 2);
		runUntil(() -> received.contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(cache.isDownloaded(url));
	}

	@Test
	public void htmlAnswerIsAnErrorAndOfflineStartsNothing() throws Exception {
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		String url = base + "/page.html";
		// The service is never started here; downloadFile is called on it directly and runUntil
		// runs whatever that queues.
		assertTrue(cache.downloadFile(url));
		runUntil(() -> received.contains("ERROR"));
		assertEquals(CacheItem.CacheItemStatus.ERROR, cache.getCacheItem(url).status);
		assertFalse(new File(cache.getItemPath(url)).exists());

		// Makes the active network a disconnected Wi-Fi network, after which downloadFile is
		// expected to return false, start nothing and leave the foreground.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
		assertFalse(cache.downloadFile(base + "/song.mp3"));
		assertNull(shadowOf(app).peekNextStartedService());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception {
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		String url = base + "/slow.mp3";
		assertTrue(cache.downloadFile(url));
		File file = new File(cache.getItemPath(url));
		// Waiting for the first bytes on disk makes sure the cancel hits a running transfer and
		// not a queued one.
		runUntil(() -> file.length() > 0);
		cache.cancelDownload(url);
		// A cancelled item is expected to end as CANCELLED with its partial file removed.
		runUntil(() -> cache.getCacheItem(url).status == CacheItem.CacheItemStatus.CANCELLED);
		assertFalse(file.exists());
	}

	@Test
	public void cancelEndsStalledDownloadAtOnceAndTheNextOneRuns() throws Exception {
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		String url = base + "/stalled.mp3";
		assertTrue(cache.downloadFile(url));
		File file = new File(cache.getItemPath(url));
		// Exactly 4096 bytes means everything the server sends has arrived and the download is
		// blocked reading.
		runUntil(() -> file.length() == 4096);
		cache.cancelDownload(url);
		runUntil(() -> cache.getCacheItem(url).status == CacheItem.CacheItemStatus.CANCELLED);
		assertFalse(file.exists());
		// A new download that reaches DOWNLOADED shows the cancelled one no longer holds up the
		// downloads behind it.
		assertTrue(cache.downloadFile(base + "/song.mp3"));
		runUntil(() -> received.contains("DOWNLOADED"));
	}

	@Test
	public void downloadOfUrlThatIsNotHttpEndsInError() throws Exception {
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// A file URI of an empty temp file; downloadFile accepts it, but the download is expected
		// to end in ERROR.
		String url = File.createTempFile("source", ".mp3").toURI().toString();
		assertTrue(cache.downloadFile(url));
		runUntil(() -> received.contains("ERROR"));
		assertEquals(CacheItem.CacheItemStatus.ERROR, cache.getCacheItem(url).status);
	}

	@Test
	public void savedCacheLoadsIntoNewService() throws Exception {
		ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
		// Marks "key" complete and DOWNLOADED in the first service, then saves its map to the file
		// "saved".
		first.get().setItemComplete("key", true);
		first.get().setItemStatus("key", CacheItem.CacheItemStatus.DOWNLOADED);
		first.withIntent(action("SAVE_CACHE", FILENAME, "saved")).startCommand(0, 1);
		runUntil(() -> received.contains("SAVED"));

		AudioCacheService.registerCache("saved", null);
		ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
		second.withIntent(action("LOAD_CACHE", FILENAME, "saved")).startCommand(0, 1);
		runUntil(() -> AudioCacheService.getCache("saved") != null);
		// Makes the loaded map the current one, so the checks below read from what the file held.
		second.get().setCurrentFile("saved");
		assertTrue(second.get().isDownloaded("key"));
		assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, second.get().getCacheItem("key").status);
	}

	@Test
	public void changeWhileSaveRunsIsSavedByTheNextSave() throws Exception {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService cache = controller.get();
		// "early" is in the map when the first save is written.
		cache.setItemStatus("early", CacheItem.CacheItemStatus.QUEUED);
		controller.withIntent(action("SAVE_CACHE", FILENAME, "saved")).startCommand(0, 1);
		// The saver writes the file; its answer waits on the main looper while the map changes.
		Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(app).getNextStartedService());
		Thread.sleep(5);
		// "late" is added after the file was written but before the SAVED broadcast is delivered.
		cache.setItemStatus("late", CacheItem.CacheItemStatus.QUEUED);
		runUntil(() -> received.contains("SAVED"));
		received.clear();
		controller.withIntent(action("SAVE_CACHE", FILENAME, "saved")
				.putExtra("com.elvabex.soolking.extra.ONLY_IF_CHANGED", true)).startCommand(0, 2);
		runUntil(() -> received.contains("SAVED"));
		assertTrue(readCacheFile("saved").contains("late"));
	}

	@Test
	public void switchingFileSavesOldOneAndQueueLoadMergesIt() throws Exception {
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		cache.setItemStatus("early", CacheItem.CacheItemStatus.QUEUED);
		// "early" was set before any file was chosen and is expected to stay in the map after
		// choosing "first".
		cache.setCurrentFile("first");
		runUntil(() -> true);
		assertTrue(cache.containsItem("early"));
		cache.setItemStatus("key", CacheItem.CacheItemStatus.DOWNLOADED);
		// Switching to "second" is expected to save "first", broadcast SAVED and leave the current
		// map without "key".
		cache.setCurrentFile("second");
		runUntil(() -> received.contains("SAVED"));
		assertTrue(readCacheFile("first").contains("key"));
		assertFalse(cache.containsItem("key"));

		// As after a restart: only the file is left.
		AudioCacheService.registerCache("first", null);
		// Loading is expected to merge the file's entries into the current map and delete the
		// file, so the wait covers both the LOADED broadcast and the file's removal.
		cache.queueLoad("first");
		runUntil(() -> received.contains("LOADED") && !app.getFileStreamPath("first").exists());
		assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getCacheItem("key").status);
	}

	@Test
	public void downloadForPreviousFileIsWrittenIntoThatFile() throws Exception {
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		cache.setCurrentFile("older");
		runUntil(() -> true);
		String url = base + "/song.mp3";
		assertTrue(cache.downloadFile(url));
		// The file switches while the download runs; the result is expected in the file "older"
		// and not in the map of "newer".
		cache.setCurrentFile("newer");
		runUntil(() -> received.contains("DOWNLOADED"));
		assertTrue(readCacheFile("older").isDownloaded(url));
		assertFalse(cache.containsItem(url));
	}

	@Test
	public void errorOrCancelOfDownloadForPreviousFileLeavesTheForeground() throws Exception {
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		cache.setCurrentFile("older");
		runUntil(() -> true);
		String slow = base + "/slow.mp3";
		// The HTML page will fail and the slow stream is cancelled below, so both downloads belong
		// to "older" when they end.
		assertTrue(cache.downloadFile(base + "/page.html"));
		assertTrue(cache.downloadFile(slow));
		cache.setCurrentFile("newer");
		// The explicit FileDownloader component lets runUntil find the class by name and route the
		// cancel to it, as Android would.
		app.startService(new Intent("com.elvabex.soolking.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
				.putExtra(FROM_URI, slow));
		// Both the failure and the cancel of downloads for the earlier file must still end the
		// foreground.
		runUntil(() -> shadowOf(cache).isForegroundStopped());
		assertFalse(cache.containsItem(slow));
	}

	@Test
	public void fullMapDropsOldestEntryAndDeletesItsFile() throws Exception {
		List<String> deleted = new ArrayList<>();
		// A map of at most two entries whose listener records each removed key with the result of
		// deleting its file.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
		File oldest = File.createTempFile("oldest", ".mp3");
		// "a" points at a real temp file; adding "b" and "c" pushes it out as the oldest entry.
		map.setPath("a", oldest.getPath());
		map.setStatus("b", CacheItem.CacheItemStatus.QUEUED);
		map.setStatus("c", CacheItem.CacheItemStatus.QUEUED);
		assertFalse(map.contains("a"));
		assertTrue(map.contains("b") && map.contains("c"));
		// The listener is awaited through runUntil rather than checked at once after the
		// insertion.
		runUntil(() -> !deleted.isEmpty());
		assertEquals(List.of("a true"), deleted);
		assertFalse(oldest.exists());
	}
}
