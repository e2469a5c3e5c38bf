package com.elvabex.soolking;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private file FILENAME into the cache map registered under that name, or into a new
 * map that it registers, and answers LOADED, FILE_NOT_FOUND, CANCELLED (the service was stopped
 * before the read) or ERROR, with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	private volatile boolean destroyed;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.elvabex.soolking.extra.FILENAME");
		String result = "ERROR";
		// A request that runs after onDestroy is answered CANCELLED without opening the file.
		if (destroyed) {
			result = "CANCELLED";
		} else {
			try (InputStream in = openFileInput(fileName)) {
				AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
				// A new map is read fully before it is registered, so other services never get a
				// half-read map from getCache.
				if (cacheMap == null) {
					cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					cacheMap.readFrom(in);
					AudioCacheService.registerCache(fileName, cacheMap);
				} else {
					// Entries the registered map already holds win over those in the file.
					cacheMap.readFrom(in);
				}
				result = "LOADED";
			} catch (FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			} catch (IOException | JSONException e) {
			}
		}
		Intent reply = new Intent("com.elvabex.soolking.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras, FILENAME and MERGE_AND_DELETE among them, go back with the answer.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
