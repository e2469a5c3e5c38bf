package com.elvabex.soolking;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that file in the app's private files and
 * answers SAVED, CANCELLED (the service was stopped before the write) or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Kept apart from AudioCacheUpdater's 3, so the two services have separate notifications.
	 */
	private static final int NOTIFICATION_ID = 2;

	private volatile boolean destroyed;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification of the two services started with startForegroundService, on the channel
	 * AudioCacheService makes.
	 */
	static Notification foregroundNotification(Context context) {
		// The channel id must match the channel AudioCacheService creates.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.app_name))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setCategory(Notification.CATEGORY_SERVICE)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A service started with startForegroundService must call startForeground soon after it
		// starts. Calling it before super does so for every start.
		startForeground(NOTIFICATION_ID, foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Read on the worker thread. Once it is set, later requests are answered CANCELLED.
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.elvabex.soolking.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
		String result = "ERROR";
		if (destroyed) {
			result = "CANCELLED";
		} else if (cacheMap != null) {
			// MODE_PRIVATE replaces the file's old content as soon as it is opened.
			try (OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
				cacheMap.writeTo(out);
				result = "SAVED";
			} catch (IOException | JSONException e) {
			}
		}
		Intent reply = new Intent("com.elvabex.soolking.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// FILENAME goes back with the answer.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
