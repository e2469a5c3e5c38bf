package com.elvabex.soolking;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Maps keys (the URIs of the files) to their cache items, oldest first. When more than capacity
 * entries are held, the oldest are dropped and their files deleted. The saver, loader and updater
 * services reach a map on their own threads, so its methods hold the map's lock; the listeners
 * are called after it is released.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDelete(String key, String path, boolean success);
	}

	/**
	 * With capacity 0, every entry a setter, merge or read adds is dropped again at once, so this
	 * map stays empty.
	 */
	public static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

	/**
	 * Volatile because the listeners are set on one thread and read on the service threads.
	 */
	public volatile DeleteListener deleteListener;
	public volatile AudioCacheInterface.StatusListener statusListener;
	private final int capacity;
	/**
	 * Kept in insertion order. get does not reorder, so "oldest" means first added, not least
	 * used.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/**
	 * A key the map does not hold gives an empty item.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheItemStatus getStatus(String key) {
		return getItem(key).status;
	}

	public String getPath(String key) {
		return getItem(key).path;
	}

	public String getName(String key) {
		return getItem(key).name;
	}

	public boolean isDownloaded(String key) {
		return getItem(key).complete;
	}

	/**
	 * The setters add an entry for a key the map does not hold yet.
	 */
	public void setPath(String key, String path) {
		update(key, item -> {
			item.path = path;
			item.name = new File(path).getName();
		});
	}

	public void setComplete(String key, boolean complete) {
		update(key, item -> item.complete = complete);
	}

	public void setProgress(String key, int progress) {
		update(key, item -> item.progress = progress);
	}

	public void setStatus(String key, CacheItem.CacheItemStatus status) {
		update(key, item -> item.status = status);
		// The listener runs after update has released the lock, so it may call back into the map.
		statusChanged(key, status);
	}

	public void setProgressAndStatus(String key, int progress, CacheItem.CacheItemStatus status) {
		update(key, item -> {
			item.progress = progress;
			item.status = status;
		});
		statusChanged(key, status);
	}

	/**
	 * Changes the entry of the key under the lock, then deletes the files of the entries the
	 * capacity dropped, outside it.
	 */
	private void update(String key, Consumer<CacheItem> change) {
		List<Map.Entry<String, CacheItem>> dropped;
		synchronized (this) {
			// For example, at capacity 2 holding a and b, setProgress("c", 0) adds c and drops a.
			change.accept(itemFor(key));
			dropped = trim();
		}
		// File deletion and the delete listener run outside the lock, so they don't hold up other
		// threads.
		deleteFiles(dropped);
	}

	private void statusChanged(String key, CacheItem.CacheItemStatus status) {
		AudioCacheInterface.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	/**
	 * Copies every entry of the other map into this one, replacing entries with the same key.
	 */
	public void mergeFrom(AudioCacheMap other) {
		List<Map.Entry<String, CacheItem>> entries;
		synchronized (other) {
			// The other map's lock is released before this one is taken, so no thread holds both
			// locks at once.
			entries = new ArrayList<>(other.items.entrySet());
		}
		List<Map.Entry<String, CacheItem>> dropped;
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				// Removing first moves the key to the newest end; put alone would keep its old
				// place. The item objects are shared with the other map, not copied.
				items.remove(entry.getKey());
				items.put(entry.getKey(), entry.getValue());
			}
			dropped = trim();
		}
		deleteFiles(dropped);
	}

	/**
	 * The folder the downloaded files are kept in, under the external music folder.
	 */
	public String getDirectory() {
		// The folder is not created here.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
				"AudioCache").getAbsolutePath();
	}

	/**
	 * The file name is the last segment of the key with the hash of the whole key in front, so
	 * keys that end alike get files of their own.
	 */
	public String createPath(String key) {
		String segment = Uri.parse(key).getLastPathSegment();
		if (segment == null) {
			segment = "";
		}
		// For example, a last segment "my song.mp3" becomes the hex hash, "_" and "my_song.mp3". A
		// key with no path segment gives a name ending in "_".
		String name = Integer.toHexString(key.hashCode()) + "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), name).getAbsolutePath();
	}

	/**
	 * Writes the entries, oldest first, as a JSON array.
	 */
	public void writeTo(OutputStream out) throws IOException, JSONException {
		JSONArray array = new JSONArray();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				JSONObject object = new JSONObject();
				object.put("key", entry.getKey());
				object.put("path", item.path);
				object.put("name", item.name);
				object.put("progress", item.progress);
				object.put("complete", item.complete);
				// Paired with valueOf in readFrom, so a status is stored by its constant name.
				object.put("status", item.status.name());
				array.put(object);
			}
		}
		out.write(array.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads entries written by writeTo. Keys the map already holds keep their entries, since
	 * those are newer than the file.
	 */
	public void readFrom(InputStream in) throws IOException, JSONException {
		// The whole stream is held in memory, since JSONArray parses a complete string.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, count);
		}
		JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		List<Map.Entry<String, CacheItem>> dropped;
		synchronized (this) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				String key = object.getString("key");
				// If a key appears twice in the file, its first entry is kept.
				if (!items.containsKey(key)) {
					CacheItem item = new CacheItem();
					item.path = object.getString("path");
					item.name = object.getString("name");
					item.progress = object.getInt("progress");
					item.complete = object.getBoolean("complete");
					// An unknown name throws IllegalArgumentException, which is not a
					// JSONException.
					item.status = CacheItem.CacheItemStatus.valueOf(object.getString("status"));
					items.put(key, item);
				}
			}
			dropped = trim();
		}
		deleteFiles(dropped);
	}

	/**
	 * The entry of the key, added if the map does not hold it. Called with the lock held.
	 */
	private CacheItem itemFor(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			// A setter on an unknown key adds it as the newest entry, which may push the oldest
			// out at the next trim.
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Drops the oldest entries above capacity. Called with the lock held.
	 */
	private List<Map.Entry<String, CacheItem>> trim() {
		List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
		Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
		// The hasNext check ends the loop once everything is dropped, even for a negative
		// capacity.
		while (items.size() > capacity && iterator.hasNext()) {
			dropped.add(iterator.next());
			iterator.remove();
		}
		return dropped;
	}

	/**
	 * Deletes the files of dropped entries that have one and tells the delete listener how it went.
	 */
	private void deleteFiles(List<Map.Entry<String, CacheItem>> dropped) {
		for (Map.Entry<String, CacheItem> entry : dropped) {
			final String key = entry.getKey();
			final String path = entry.getValue().path;
			// Entries with an empty path, or whose file is already gone, are dropped without a
			// delete task or a listener call.
			if (path.length() > 0 && new File(path).exists()) {
				new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
					@Override
					public void onResult(boolean success) {
						DeleteListener listener = deleteListener;
						if (listener != null) {
							listener.onDelete(key, path, success);
						}
					}
				}).execute(path);
			}
		}
	}
}
