/*
 * Declares what a client bound to the cache service can do, by item key: set an item's progress,
 * status and completion, start or cancel a download, look up an item, its path and the cache
 * folder, and delete an item.
 */
package com.elvabex.soolking;

import android.app.PendingIntent;

/**
 * What clients of AudioCacheService can call once bound to it.
 */
public interface AudioCacheInterface {
	/**
	 * AudioCacheMap calls this after setStatus and setProgressAndStatus, once its lock is
	 * released.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheItemStatus status);
	}

	void setCurrentFile(String fileName);

	void setItemProgressAndStatus(String key, int progress, CacheItem.CacheItemStatus status);

	void setItemComplete(String key, boolean complete);

	void setItemStatus(String key, CacheItem.CacheItemStatus status);

	void setItemProgress(String key, int progress);

	boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean downloadFile(String key);

	CacheItem getCacheItem(String key);

	boolean containsItem(String key);

	boolean isDownloaded(String key);

	String getItemPath(String key);

	String getCacheDirectory();

	void cancelDownload(String key);

	boolean deleteItem(String key);
}
