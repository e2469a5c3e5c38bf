package com.elvabex.soolking;

/**
 * One entry of an AudioCacheMap: where the file of a key is kept and how far its download got.
 */
public class CacheItem {
	public enum CacheItemStatus {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String path = "";
	public String name = "";
	public int progress;
	public boolean complete;
	public CacheItemStatus status = CacheItemStatus.READY;

	/**
	 * A new item with no file, standing for a key the cache does not hold.
	 */
	public static CacheItem empty() {
		// Each call gives a new item, so a change to one never shows in another.
		return new CacheItem();
	}
}
