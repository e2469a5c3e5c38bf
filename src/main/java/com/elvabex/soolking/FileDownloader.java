package com.elvabex.soolking;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time through a worker thread, and
 * reports each step as a local broadcast that carries the extras of the download intent. A CANCEL
 * intent is handled on arrival: a queued download is dropped, a running one ends at once, even
 * while a read waits for a stalled server, and its partial file is deleted. A download that fails
 * in any way, a FROM_URI that is not HTTP among them, ends in ERROR.
 */
public class FileDownloader extends Service {
	private static final String ACTION_CANCEL = "com.elvabex.soolking.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.elvabex.soolking.FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = "com.elvabex.soolking.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.elvabex.soolking.extra.TO_PATH";
	/**
	 * At most one progress broadcast every 500 ms. Reads in between only add to the byte count.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/**
	 * One worker thread; the downloads waiting for it stay in its queue until they run or are
	 * cancelled.
	 */
	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<Runnable>());
	/**
	 * The downloads that are queued or running, by FROM_URI.
	 */
	private final Map<String, Download> downloads = new ConcurrentHashMap<>();
	/**
	 * stopIfIdle is posted here so that it runs on the main thread, where onStartCommand writes
	 * lastStartId.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * The start id of the newest command. stopSelf with this id does nothing once a newer command
	 * has come in.
	 */
	private int lastStartId;

	private class Download implements Runnable {
		final Intent request;
		final String fromUri;
		/**
		 * The transfer, on a thread of its own, gives the final reply. A cancel stops the worker's
		 * wait for it at once, since a read may wait for a stalled server for as long as that
		 * stalls; the cancelled transfer then ends unheard, and opens no file after the cancel.
		 */
		final FutureTask<Intent> transfer = new FutureTask<>(() -> download(this));

		Download(Intent request) {
			this.request = request;
			fromUri = request.getStringExtra(EXTRA_FROM_URI);
		}

		/**
		 * Opens the file for the transfer, unless the download has been cancelled.
		 */
		synchronized OutputStream open(File file) throws IOException {
			// open and deleteFile share one lock, so after a cancel the file is either refused
			// here or was opened before the worker deletes it.
			if (transfer.isCancelled()) throw new IOException("Download cancelled");
			return new FileOutputStream(file);
		}

		/**
		 * Deletes the partial file; never while the transfer opens it.
		 */
		synchronized void deleteFile() {
			new File(request.getStringExtra(EXTRA_TO_PATH)).delete();
		}

		@Override
		public void run() {
			try {
				new Thread(transfer).start();
				// get throws CancellationException as soon as the transfer is cancelled, even
				// while its thread is still reading.
				broadcast(transfer.get(), request);
			} catch (CancellationException e) {
				deleteFile();
				broadcast(new Intent(BROADCAST + "CANCELLED"), request);
			} catch (InterruptedException | ExecutionException e) {
				deleteFile();
				broadcast(new Intent(BROADCAST + "ERROR"), request);
			} finally {
				// The two-argument remove drops only this download, never a newer one put under
				// the same FROM_URI.
				downloads.remove(fromUri, this);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						stopIfIdle();
					}
				});
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		// An intent without a FROM_URI is ignored, though it still lets an idle service stop.
		if (fromUri != null && fromUri.length() > 0) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				Download download = downloads.get(fromUri);
				if (download != null) {
					cancel(download);
				}
			} else {
				Download download = new Download(intent);
				// A second request for the same FROM_URI replaces the map entry, so a CANCEL then
				// reaches only the newer download.
				downloads.put(fromUri, download);
				executor.execute(download);
			}
		}
		stopIfIdle();
		// Not sticky: after the process is killed, the service is not restarted unless intents are
		// still pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		for (Download download : downloads.values()) {
			cancel(download);
		}
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * A download that has not started is dropped and reported at once. A running one is reported
	 * by the worker as soon as its transfer is cancelled.
	 */
	private void cancel(Download download) {
		// remove succeeds only while the download is still queued, and then the worker never runs
		// it.
		if (executor.remove(download)) {
			downloads.remove(download.fromUri, download);
			broadcast(new Intent(BROADCAST + "CANCELLED"), download.request);
		} else {
			// cancel(false) does not interrupt the transfer's thread. The read loop sees the
			// cancel only after its current read returns.
			download.transfer.cancel(false);
		}
	}

	private void stopIfIdle() {
		if (downloads.isEmpty()) {
			stopSelf(lastStartId);
		}
	}

	/**
	 * Runs on the transfer's thread and gives the final reply, DOWNLOADED or ERROR. A download
	 * that fails throws, and the worker reports it as ERROR.
	 */
	private Intent download(Download download) throws IOException {
		Intent request = download.request;
		File file = new File(request.getStringExtra(EXTRA_TO_PATH));
		// DOWNLOADING is sent before the connection opens, so it also comes for downloads that end
		// in ERROR at once.
		broadcast(new Intent(BROADCAST + "DOWNLOADING"), request);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(download.fromUri).openConnection();
			String accept = request.getStringExtra("com.elvabex.soolking.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any status outside 200–299 ends in ERROR before a file is opened.
			if (code < 200 || code >= 300) {
				return new Intent(BROADCAST + "ERROR");
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra("com.elvabex.soolking.extra.UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && unacceptable != null) {
				// Parameters and case are dropped. "Text/HTML; charset=utf-8" is matched as
				// "text/html".
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if (unacceptable.contains(mimeType)) {
					Intent error = new Intent(BROADCAST + "ERROR");
					error.putExtra("com.elvabex.soolking.extra.ERROR_MESSAGE", "Unacceptable content type " + mimeType);
					return error;
				}
			}
			// This is -1 when the server sends no length, and it is passed on unchanged as
			// TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			long bytes = 0;
			// Starting at 0 makes the first read send a progress broadcast.
			long lastProgress = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = download.open(file)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1 && !download.transfer.isCancelled()) {
					out.write(buffer, 0, count);
					bytes += count;
					long now = System.currentTimeMillis();
					if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
						lastProgress = now;
						Intent progress = new Intent(BROADCAST + "PROGRESS");
						progress.putExtra("com.elvabex.soolking.extra.PROGRESS_BYTES", bytes);
						progress.putExtra("com.elvabex.soolking.extra.TOTAL_BYTES", total);
						broadcast(progress, request);
					}
				}
			}
			return new Intent(BROADCAST + "DOWNLOADED");
		} finally {
			// Runs on every path, the early ERROR returns and thrown exceptions included.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Sends the reply with every extra of the download intent, so FROM_URI, TO_PATH,
	 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT go back to the cache service.
	 */
	private void broadcast(Intent reply, Intent request) {
		// Every category of the intent must be in a receiver's filter, so receivers must list
		// CATEGORY_DEFAULT.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras are added after the reply's own, so a request key with the same
		// name wins.
		reply.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
