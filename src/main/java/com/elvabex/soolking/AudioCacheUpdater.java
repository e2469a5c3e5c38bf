package com.elvabex.soolking;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME: the map
 * registered under that name, or else the one read from the file, is updated and written back.
 * Answers SAVED, CANCELLED (the service was stopped before the update) or ERROR, with every extra
 * of the request (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {
	/**
	 * Kept apart from AudioCacheSaver's 2.
	 */
	private static final int NOTIFICATION_ID = 3;

	private volatile boolean destroyed;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Other actions get no answer broadcast at all.
		if (!"com.elvabex.soolking.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra("com.elvabex.soolking.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.elvabex.soolking.extra.KEY");
		String result = "ERROR";
		if (destroyed) {
			result = "CANCELLED";
		} else {
			try {
				AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
				if (cacheMap == null) {
					// This map is not registered. Only the written file carries the change.
					cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					try (InputStream in = openFileInput(fileName)) {
						cacheMap.readFrom(in);
					} catch (FileNotFoundException e) {
						// A cache file that was never saved starts empty.
					}
				}
				// Path and complete are set before the status, so a status listener on a
				// registered map sees the whole entry.
				cacheMap.setPath(key, intent.getStringExtra("com.elvabex.soolking.extra.PATH"));
				// If a later step fails, a registered map keeps these changes even though ERROR is
				// answered.
				cacheMap.setComplete(key, true);
				cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
				try (OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
					// The whole map is written back, not only this entry.
					cacheMap.writeTo(out);
				}
				result = "SAVED";
			} catch (IOException | JSONException e) {
			}
		}
		Intent reply = new Intent("com.elvabex.soolking.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// AUTOPLAY and AUTOPLAY_INTENT go back unchanged for the receiver to act on.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
