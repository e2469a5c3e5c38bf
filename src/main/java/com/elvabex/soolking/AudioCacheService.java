/*
 * Keeps one in-memory audio cache map as the current cache, starts downloads of its items through
 * FileDownloader, and has AudioCacheLoader and AudioCacheSaver services read and write named cache
 * files. Four local broadcast receivers turn the results of the downloader, loader, saver and
 * updater into map status changes and into the service's own AudioCache broadcasts. A static
 * registry holds maps by file name, and startSaver registers the map it saves before starting the
 * saver. A counter of foreground slots keeps the download notification up. download takes a slot,
 * a terminal broadcast gives it back, and when the count reaches zero unsaved changes are saved
 * before the service leaves the foreground.
 */
package com.elvabex.soolking;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the service either through onStartCommand actions or through the
 * AudioCacheInterface methods on a bound ServiceBinder. Both paths act on cacheMap, which is null
 * only after onDestroy; every interface method checks for that.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {
	/**
	 * Handles the five FileDownloader broadcasts registered in onCreate. DOWNLOADING, DOWNLOADED
	 * and PROGRESS need the key in the current map or a matching cache file name. CANCELLED and
	 * ERROR also accept a key that downloadingKeys still tracks, so a slot taken for a map that
	 * has since been replaced is still given back.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName = intent.getStringExtra("com.elvabex.soolking.extra.AUDIO_CACHE_FILENAME");
			// A broadcast counts as ours when it carries the current cache file name. Broadcasts
			// for another cache file are acted on only if the current map also holds the key, or,
			// for a download that ends without a file, if this service still tracks it.
			boolean isCurrentCache = fileName != null && fileName.equals(currentFileName);
			if ("com.elvabex.soolking.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.elvabex.soolking.extra.FROM_URI");
				if (key != null && key.length() > 0 &&
						(isCurrentCache || cacheMap.contains(key))) {
					String path = intent.getStringExtra("com.elvabex.soolking.extra.TO_PATH");
					cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADING);
					// Tracking the key lets a later terminal broadcast that names another cache
					// file still find this download through isDownloading.
					markDownloading(key);
					broadcastDownloading(key, path);
				}
			}
			if ("com.elvabex.soolking.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// download sends currentFileName with each request, so a matching name means this
				// service took a foreground slot for it. For other names the slot is given back
				// only if the key is still tracked.
				boolean foregroundCancel = isCurrentCache;
				String key = intent.getStringExtra("com.elvabex.soolking.extra.FROM_URI");
				if (key != null && key.length() > 0 &&
						(isCurrentCache || cacheMap.contains(key))) {
					String path = intent.getStringExtra("com.elvabex.soolking.extra.TO_PATH");
					cacheMap.setComplete(key, true);
					cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
					// A cancelled PendingIntent is ignored so that completion handling, slot
					// release and the DOWNLOADED broadcast still run.
					if (intent.getBooleanExtra("com.elvabex.soolking.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.elvabex.soolking.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// This must run before the key is removed below; afterwards isDownloading
					// would return false and the slot would never be given back.
					if (!isCurrentCache) {
						foregroundCancel = isDownloading(key);
					}
					// The set is dropped when it empties; markDownloading and isDownloading both
					// accept a null set.
					if (downloadingKeys != null) {
						downloadingKeys.remove(key);
						if (downloadingKeys.isEmpty()) {
							downloadingKeys = null;
						}
					}
					broadcastDownloaded(key, path);
					if (foregroundCancel) {
						// The count is clamped at zero. saveIfChanged runs before stopForeground
						// so the save is started while the service is still in the foreground.
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// A download that finished for another cache file is written into that file by
				// AudioCacheUpdater with SET_DOWNLOADED. This also runs when the block above
				// already released the slot; the updater's SAVED result then finds the key
				// untracked and only rebroadcasts DOWNLOADED.
				if (!isCurrentCache) {
					String fromUri = intent.getStringExtra("com.elvabex.soolking.extra.FROM_URI");
					String toPath = intent.getStringExtra("com.elvabex.soolking.extra.TO_PATH");
					if (fileName != null && fileName.length() > 0 &&
							fromUri != null && fromUri.length() > 0 &&
							toPath != null && toPath.length() > 0) {
						Intent serviceIntent = new Intent("com.elvabex.soolking.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							// The downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT, are
							// copied first. The three puts that follow then set the cache file
							// name, KEY and PATH.
							serviceIntent.putExtras(intent.getExtras());
						}
						serviceIntent.putExtra("com.elvabex.soolking.extra.AUDIO_CACHE_FILENAME",
								fileName);
						serviceIntent.putExtra("com.elvabex.soolking.extra.KEY",
								fromUri);
						serviceIntent.putExtra("com.elvabex.soolking.extra.PATH",
								toPath);
						ContextCompat.startForegroundService(AudioCacheService.this,
								serviceIntent);
					}
				}
			}
			// Progress only updates the notification, under the same id as the foreground
			// notification, so it replaces it rather than adding a second one. Missing byte extras
			// default to 0.
			if ("com.elvabex.soolking.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.elvabex.soolking.extra.FROM_URI");
				if (key != null && key.length() > 0 &&
						(isCurrentCache || cacheMap.contains(key))) {
					long progress = intent.getLongExtra("com.elvabex.soolking.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.elvabex.soolking.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.elvabex.soolking.extra.TO_PATH");

					String fileTitle = "";
					if (path != null) {
						fileTitle = path;
						// Remove any leading path before the file name
						int slashIndex = fileTitle.lastIndexOf('/');
						if (slashIndex < 0) {
							slashIndex = fileTitle.lastIndexOf('\\');
						}
						if (slashIndex >= 0) {
							fileTitle = fileTitle.substring(slashIndex + 1);
						}
					}

					// The shared builder keeps this content text and progress for later builds
					// until download resets them to "" and 0.
					Notification notification = getNotificationBuilder()
							.setContentText(fileTitle)
							.setProgress((int)total, (int)progress, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification,
						notification);
				}
			}
			// Unlike DOWNLOADED, the key is removed from downloadingKeys only when a slot is given
			// back.
			if ("com.elvabex.soolking.FileDownloader.broadcast.CANCELLED".equals(action)) {
				boolean foregroundCancel = isCurrentCache;
				String key = intent.getStringExtra("com.elvabex.soolking.extra.FROM_URI");
				if (key != null && key.length() > 0 &&
						(isCurrentCache || cacheMap.contains(key) || isDownloading(key))) {
					// The status goes into the current map only if it holds the key.
					if (isCurrentCache || cacheMap.contains(key)) {
						cacheMap.setStatus(key, CacheItem.CacheItemStatus.CANCELLED);
					}

					if (!isCurrentCache) {
						foregroundCancel = isDownloading(key);
					}

					if (foregroundCancel) {
						if (downloadingKeys != null) {
							downloadingKeys.remove(key);
							if (downloadingKeys.isEmpty()) {
								downloadingKeys = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.elvabex.soolking.FileDownloader.broadcast.ERROR".equals(action)) {
				boolean foregroundCancel = isCurrentCache;
				String key = intent.getStringExtra("com.elvabex.soolking.extra.FROM_URI");
				if (key != null && key.length() > 0 &&
						(isCurrentCache || cacheMap.contains(key) || isDownloading(key))) {
					if (isCurrentCache || cacheMap.contains(key)) {
						cacheMap.setStatus(key, CacheItem.CacheItemStatus.ERROR);
					}

					// A non-empty downloader message is sent in the FILE extra through the
					// one-argument broadcastErrorMessage; otherwise FILE is "".
					String message = intent.getStringExtra("com.elvabex.soolking.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						broadcastErrorMessage(message);
					} else {
						broadcastError();
					}

					if (!isCurrentCache) {
						foregroundCancel = isDownloading(key);
					}

					if (foregroundCancel) {
						if (downloadingKeys != null) {
							downloadingKeys.remove(key);
							if (downloadingKeys.isEmpty()) {
								downloadingKeys = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	/**
	 * Only an outcome for savingFileName, the save now in flight, is acted on. Each of the three
	 * outcomes clears savingFileName, so the same file can be saved again. Each then starts any
	 * load that was waiting for the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.elvabex.soolking.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.elvabex.soolking.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Stamping the time the save started makes hasUnsavedChanges false until the
					// next status change, and keeps a change made while the save ran unsaved. The
					// two times are compared in lastChangeTime > lastSaveTime.
					lastSaveTime = saveStartTime;
					broadcastSaved(fileName);

					savingFileName = "";
					// Once the save ends, a non-empty pendingFileName is loaded and then cleared.
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.elvabex.soolking.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.elvabex.soolking.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.elvabex.soolking.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.elvabex.soolking.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles two kinds of load. MERGE_AND_DELETE loads come from queueLoad: they are merged into
	 * the current map and their file is then removed. Plain loads come from loadCache and only
	 * matter if they still name the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elvabex.soolking.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.elvabex.soolking.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.elvabex.soolking.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						boolean merged = false;
						// A merge of the current file itself is skipped; merged stays false and no
						// LOADED broadcast is sent.
						if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
							// An async merge has loaded. Merge it into the current cache.
							AudioCacheMap map = AudioCacheService.getCache(fileName);
							if (map != null) {
								map.deleteListener = deleteListener;
								map.statusListener = cacheSaveListener;
								// The current entries are merged into the loaded map, and that map
								// becomes current. It is registered under currentFileName, not
								// under the merged file's name.
								if (cacheMap != null && map != cacheMap) {
									map.mergeFrom(cacheMap);
								}
								cacheMap = map;
								AudioCacheService.registerCache(currentFileName, cacheMap);

								// Now delete the merged file
								File fileDir = getFileStreamPath(fileName);
								String path = fileDir.getAbsolutePath();
								if (fileDir.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() { @Override public void onResult(boolean success) {} });
									task.execute(path);
								}
								// The not-found mark makes queueLoad skip this file from now on,
								// and removing it from the registry drops its map.
								markFileNotFound(AudioCacheService.this, fileName);
								if (cacheRegistry != null) {
									cacheRegistry.remove(fileName);
								}
								merged = true;
							}
						}
						if (merged) {
							// Stamping the change time makes hasUnsavedChanges true, so the merged
							// content is written by the next saveIfChanged.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else {
						// A load that finishes after the current file changed is ignored here.
						if (fileName.equals(currentFileName)) {
							// With merge set, entries gathered in memory before the load finished
							// are merged into the map found for the file.
							selectCache(fileName, true);
							if (fileName.equals(pendingFileName)) {
								pendingFileName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						}
					}
				}
			} else if ("com.elvabex.soolking.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.elvabex.soolking.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.elvabex.soolking.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.elvabex.soolking.extra.FILENAME");
				// A missing merge file is only marked, so queueLoad won't ask for it again. A
				// missing plain load of the file being loaded is reported as an error.
				boolean mergeAndDelete = intent.getBooleanExtra("com.elvabex.soolking.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markFileNotFound(AudioCacheService.this, fileName);
				} else if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.elvabex.soolking.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.elvabex.soolking.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.elvabex.soolking.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped without a broadcast.
				if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * "" means no cache file has been chosen; setCurrentFile and saveIfChanged both depend on
	 * that.
	 */
	private String currentFileName = "";
	/**
	 * savingFileName and loadingFileName name the save and load in flight, with "" for none. Only
	 * pendingFileName has an initializer; the other two are set to "" in onCreate.
	 */
	private String savingFileName, pendingFileName = "";
	private String loadingFileName;
	/**
	 * All three times come from currentTimeMillis. A change after the start of the last finished
	 * save makes hasUnsavedChanges true.
	 */
	private long lastChangeTime, lastSaveTime, saveStartTime;
	/**
	 * Keys whose download holds a foreground slot. The set is null rather than empty when no key
	 * is tracked.
	 */
	private Set<String> downloadingKeys;
	/**
	 * Number of foreground slots taken and not yet given back; each release clamps it at zero.
	 */
	private int foregroundCount;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Given to every map the service creates or adopts, so deletions driven by a map come out as
	 * DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * The field initializer builds a map before onCreate; onCreate replaces it only if it is null
	 * or the shared empty map.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
	/**
	 * Set as the status listener of each map that becomes current. It stamps lastChangeTime, which
	 * drives hasUnsavedChanges, broadcasts STATUS_CHANGE and passes the change on to
	 * statusListener.
	 */
	private AudioCacheInterface.StatusListener cacheSaveListener = new AudioCacheInterface.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};
	/**
	 * Optional extra listener for status changes; null means nobody else is told.
	 */
	private AudioCacheInterface.StatusListener statusListener;
	/**
	 * The set is created lazily, and adding a key already present leaves it unchanged.
	 */
	private void markDownloading(String key) {
		if (downloadingKeys == null) {
			downloadingKeys = new android.support.v4.util.ArraySet<>();
		}
		downloadingKeys.add(key);
	}

	/**
	 * Static, so it is shared by every instance of the service in the process and outlives
	 * onDestroy. It is created on first registration as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;
	/**
	 * An empty or null name is ignored, and a null map removes the entry for that name.
	 */
	public static void registerCache(String fileName, AudioCacheMap cacheMap) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if (cacheRegistry != null) {
				if (cacheMap != null) {
					cacheRegistry.put(fileName, cacheMap);
				} else {
					cacheRegistry.remove(fileName);
				}
			}
		}
	}
	/**
	 * Returns null for an empty name, before anything is registered, or for a name with no map.
	 */
	public static AudioCacheMap getCache(String fileName) {
		AudioCacheMap cacheMap = null;
		if (fileName != null && fileName.length() > 0) {
			if (cacheRegistry != null) {
				cacheMap = cacheRegistry.get(fileName);
			}
		}
		return cacheMap;
	}

	/**
	 * Writes "notfound_" plus the file name as true in the "AudioCacheService" preferences, the
	 * same key queueLoad reads. apply writes asynchronously.
	 */
	private static void markFileNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences saveData = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (saveData != null) {
				final SharedPreferences.Editor editor = saveData.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	final boolean isDownloading(String key) {
		return downloadingKeys != null && key != null && downloadingKeys.contains(key);
	}

	/**
	 * Each call adds a foreground slot that one terminal broadcast, or stopForegroundNotification,
	 * must later give back. The same notification id is used again, so only one notification is
	 * shown.
	 */
	private void startForegroundNotification(Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Gives back a foreground slot that started no download. The service leaves the foreground at
	 * zero, and it saves any changes first.
	 */
	private void stopForegroundNotification() {
		foregroundCount--;
		if (foregroundCount <= 0) {
			foregroundCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Built once and then reused, so each caller sets the content text and progress it needs. On
	 * Android O and later, the "audio_cache" channel it names is created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
			"audio_cache")
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(Notification.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * A second request for the file already being saved is dropped. A save of a different file
	 * replaces savingFileName, so the saver receiver then ignores the earlier save's outcome.
	 * saveStartTime is stamped before the saver starts.
	 */
	private void startSaver(String fileName, AudioCacheMap cacheMap) {
		if (fileName != null && fileName.length() > 0 && cacheMap != null) {
			if (!fileName.equals(savingFileName)) {
				Intent saveIntent = new Intent(this, AudioCacheSaver.class);
				AudioCacheService.registerCache(fileName, cacheMap);
				saveIntent.putExtra("com.elvabex.soolking.extra.FILENAME",
						fileName);
				savingFileName = fileName;
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(AudioCacheService.this,
						saveIntent);
			}
		}
	}

	/**
	 * If the file has no map in the registry yet, a new map becomes current at once, holding the
	 * entries of the current map when merge is set, and a load is started for it. The LOADED
	 * broadcast then calls this again with merge set to true.
	 */
	private void selectCache(String fileName, boolean merge) {
		AudioCacheMap loadedCacheMap = getCache(fileName);
		if (loadedCacheMap == null) {
			loadedCacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
			if (merge && cacheMap != null) {
				loadedCacheMap.mergeFrom(cacheMap);
			}
			cacheMap = loadedCacheMap;
			cacheMap.statusListener = cacheSaveListener;
			AudioCacheService.registerCache(fileName, cacheMap);
			loadCache(fileName);
		} else {
			loadedCacheMap.deleteListener = deleteListener;
			loadedCacheMap.statusListener = cacheSaveListener;
			if (merge && cacheMap != null && loadedCacheMap != cacheMap) {
				loadedCacheMap.mergeFrom(cacheMap);
			}
			cacheMap = loadedCacheMap;
		}
		// The name is switched after the map in both branches, so the two always describe the same
		// cache when the method returns.
		currentFileName = fileName;
	}

	private void saveCache(String fileName) {
		startSaver(fileName, cacheMap);
	}

	/**
	 * A request for the file already being loaded is ignored. The loader receiver clears
	 * loadingFileName when a load of the current file finishes, is cancelled or fails.
	 */
	final void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.elvabex.soolking.extra.FILENAME",
					fileName);
			loadingFileName = fileName;
			startService(loaderIntent);
			if (fileName.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	/**
	 * When currentFileName is "", startSaver does nothing, so unsaved changes with no chosen file
	 * stay in memory.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFileName, cacheMap);
		}
	}

	/**
	 * Returning true asks the system to call onRebind, not onBind, when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * For example, going from "a" to "b": the map for "a" is registered and its save started, then
	 * the map for "b" becomes current without merging. Going from no file to "b" merges the
	 * in-memory entries into the map for "b" instead.
	 */
	@Override
	public void setCurrentFile(String fileName) {
		if (fileName.length() > 0) {
			if (cacheMap != null) {
				if (fileName.equals(currentFileName)) {
					// The file is already the current one.
					return;
				}
				if (currentFileName == null ||
						currentFileName.length() <= 0) {
					selectCache(fileName, true);
					return;
				}
				AudioCacheService.registerCache(currentFileName, cacheMap);
				saveCache(currentFileName);
			}
			selectCache(fileName, false);
		}
	}

	/**
	 * notFound comes from the mark that markFileNotFound sets. The load is sent with
	 * MERGE_AND_DELETE set and without setting loadingFileName, so it doesn't block a plain
	 * loadCache.
	 */
	public final void queueLoad(String fileName) {
		// Load the given cache file in the background and merge it into the current cache,
		// unless it is the current one or is known to be missing.
		if (fileName.length() > 0) {
			boolean notFound = false;
			if (fileName.length() > 0) {
				SharedPreferences saveData = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (saveData != null) {
					notFound = saveData.getBoolean("notfound_" + fileName, false);
				}
			}
			if (!notFound && !fileName.equals(currentFileName)) {
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.elvabex.soolking.extra.FILENAME",
						fileName);
				loaderIntent.putExtra("com.elvabex.soolking.extra.MERGE_AND_DELETE",
						true);
				startService(loaderIntent);
			}
		}
	}

	/**
	 * Every broadcast helper sends through the local broadcastManager with CATEGORY_DEFAULT, so
	 * only receivers in this process get the broadcasts.
	 */
	private void broadcastSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.elvabex.soolking.AudioCache.broadcast.SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.elvabex.soolking.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	final void broadcastLoaded(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.elvabex.soolking.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.elvabex.soolking.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	final void broadcastCancelled(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.elvabex.soolking.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.elvabex.soolking.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * FILE is set to "" so receivers can tell that there is no message.
	 */
	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.elvabex.soolking.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.elvabex.soolking.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * This one-argument form puts the message itself in FILE, not in ERROR_MESSAGE.
	 */
	private void broadcastErrorMessage(String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.elvabex.soolking.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.elvabex.soolking.extra.FILE", message);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * The key goes in FILE and the text in ERROR_MESSAGE, the reverse of the one-argument form.
	 */
	final void broadcastErrorMessage(String key, String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.elvabex.soolking.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.elvabex.soolking.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("com.elvabex.soolking.extra.FILE", key);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	private void broadcastAlreadyInCache(String key, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.elvabex.soolking.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.elvabex.soolking.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.elvabex.soolking.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	final void broadcastDeleted(String key, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.elvabex.soolking.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.elvabex.soolking.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.elvabex.soolking.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	private void broadcastDownloading(String key, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.elvabex.soolking.AudioCache.broadcast.DOWNLOADING");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.elvabex.soolking.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.elvabex.soolking.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * The status is sent as its enum name, so receivers can rebuild it with valueOf.
	 */
	private void broadcastStatusChange(String key, CacheItem.CacheItemStatus status) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.elvabex.soolking.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.elvabex.soolking.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.elvabex.soolking.extra.FILE", key);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	final void broadcastDownloaded(String key, String path) {
		Intent broadcastOut = new Intent();
		broadcastOut.setAction("com.elvabex.soolking.AudioCache.broadcast.DOWNLOADED");
		broadcastOut.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastOut.putExtra("com.elvabex.soolking.extra.FROM_URI", key);
		broadcastOut.putExtra("com.elvabex.soolking.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastOut);
	}

	/**
	 * This is true only when a status change happened after the start of the last finished save.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	// Broadcast Receiver to receive broadcast from AudioCacheUpdater
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		public AudioCacheUpdaterReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elvabex.soolking.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.elvabex.soolking.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.elvabex.soolking.extra.PATH");
					if (intent.getBooleanExtra("com.elvabex.soolking.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.elvabex.soolking.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (isDownloading(key)) {
						downloadingKeys.remove(key);
						if (downloadingKeys.isEmpty()) {
							downloadingKeys = null;
						}
						broadcastDownloaded(key, path);
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.elvabex.soolking.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.elvabex.soolking.extra.KEY");
				if (key != null && key.length() > 0 && isDownloading(key)) {
					downloadingKeys.remove(key);
					if (downloadingKeys.isEmpty()) {
						downloadingKeys = null;
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.elvabex.soolking.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.elvabex.soolking.extra.KEY");
				if (key != null && key.length() > 0 && isDownloading(key)) {
					downloadingKeys.remove(key);
					if (downloadingKeys.isEmpty()) {
						downloadingKeys = null;
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Set in onCreate; every broadcast helper and the receiver registrations need it.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;

	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * broadcastManager must exist before the receivers are registered, and the channel before any
	 * notification is posted. Each receiver is registered only while its field is null, which
	 * onDestroy restores.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		ConnectivityChecker.setContext(getApplicationContext());
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(AudioCacheService.this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}
		if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
			cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
		}
		cacheMap.statusListener = cacheSaveListener;
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elvabex.soolking.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.elvabex.soolking.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.elvabex.soolking.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.elvabex.soolking.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.elvabex.soolking.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elvabex.soolking.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.elvabex.soolking.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.elvabex.soolking.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elvabex.soolking.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.elvabex.soolking.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.elvabex.soolking.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.elvabex.soolking.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elvabex.soolking.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.elvabex.soolking.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.elvabex.soolking.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	// The service is starting, due to a call to startService()
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int res = START_NOT_STICKY;
		String action = intent.getAction();

		if (action.equals("com.elvabex.soolking.AudioCache.action.START")) {
		} else if (action.equals("com.elvabex.soolking.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.elvabex.soolking.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) &&
					currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			// With ONLY_IF_CHANGED set, the save runs only when there is a newer change. For
			// example, with lastChangeTime 100 and lastSaveTime 100 nothing is saved, and with
			// lastChangeTime 120 it is.
			if (!intent.getBooleanExtra("com.elvabex.soolking.extra.ONLY_IF_CHANGED", false) ||
				hasUnsavedChanges()) {
				saveCache(fileName);
			}
		} else if (action.equals("com.elvabex.soolking.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.elvabex.soolking.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) &&
				currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			loadCache(fileName);
		} else if (action.equals("com.elvabex.soolking.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.elvabex.soolking.AudioCache.action.DOWNLOAD")) {
			download(intent.getStringExtra("com.elvabex.soolking.extra.FROM_URI"),
					intent.getBooleanExtra("com.elvabex.soolking.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.elvabex.soolking.extra.AUTOPLAY", false),
					intent.getParcelableExtra(
							"com.elvabex.soolking.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.elvabex.soolking.AudioCache.action.DELETE")) {
			deleteItem(intent.getStringExtra("com.elvabex.soolking.extra.FROM_URI"));
		}

		return res;
	}

	/**
	 * These four setters pass straight to the current map; they do nothing once onDestroy has
	 * cleared it.
	 */
	@Override
	public void setItemProgressAndStatus(String key,
			int progress, CacheItem.CacheItemStatus status) {
		if (cacheMap != null) {
			cacheMap.setProgressAndStatus(key, progress, status);
		}
	}

	@Override
	public void setItemComplete(String key, boolean complete) {
		if (cacheMap != null) {
			cacheMap.setComplete(key, complete);
		}
	}

	@Override
	public void setItemStatus(String key, CacheItem.CacheItemStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	@Override
	public void setItemProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	/**
	 * Returns true when the file is already downloading, is already in the cache, or a download
	 * was started. It returns false when there is no map, the key is empty, or the device is
	 * offline.
	 */
	@Override
	public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		boolean result = false;

		// This early return takes no foreground slot, so the download already running holds only
		// its first one.
		if (isDownloading(key)) {
			// We are already downloading this file
			return true;
		}

		// Post a foreground Notification to let the user know of the download in
		// progress and to help ensure that Android does not kill this service.
		Notification receivingNotification = getNotificationBuilder()
				.setContentText("")
				.setProgress(0, 0, false)
				.build();
		// The foreground slot is taken before the checks below. The already-in-cache return and
		// the path that starts no download hand it back.
		startForegroundNotification(receivingNotification);

		if (cacheMap != null && key != null && key.length() > 0) {
			// A completed item whose file is gone from disk falls through and is downloaded again.
			if (!overwrite && cacheMap.isDownloaded(key)) {
				// The file may already be downloaded in the cache
				String path = cacheMap.getPath(key);
				File fileDest = new File(path);
				if (fileDest.exists()) {
					cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
					broadcastAlreadyInCache(key, path);
					stopForegroundNotification();
					return true;
				}
			}

			// When offline, result stays false and the slot taken above is given back at the end.
			if (ConnectivityChecker.isOnline()) {
				cacheMap.setStatus(key, CacheItem.CacheItemStatus.QUEUED);

				// Ensure that the intended file's save directory exists
				new File(cacheMap.getDirectory()).mkdirs();
				// The path is created and stored in the map before the request, so the TO_PATH
				// sent is the stored path.
				String path = cacheMap.createPath(key);

				cacheMap.setPath(key, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.elvabex.soolking.extra.FROM_URI", key);
				intent.putExtra("com.elvabex.soolking.extra.TO_PATH", cacheMap.getPath(key));
				intent.putExtra("com.elvabex.soolking.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.elvabex.soolking.extra.AUTOPLAY", autoplay);
				// The current file name travels with the request and comes back in the downloader
				// broadcasts, where it decides isCurrentCache.
				intent.putExtra("com.elvabex.soolking.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.elvabex.soolking.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.elvabex.soolking.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.elvabex.soolking.extra.OVERWRITE", false);
				ArrayList<String> badTypes = new ArrayList<String>();
				badTypes.add("text/html");
				intent.putStringArrayListExtra("com.elvabex.soolking.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
				startService(intent);
				markDownloading(key);

				result = true;
			}
		}
		if (!result) {
			stopForegroundNotification();
		}
		return result;
	}

	/**
	 * A plain download: no overwrite and no autoplay.
	 */
	@Override
	public boolean downloadFile(String key) {
		return download(key, false, false, null);
	}

	/**
	 * These getters fall back to an empty item, false or "" once the map has been cleared.
	 */
	@Override
	public CacheItem getCacheItem(String key) {
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	@Override
	public boolean containsItem(String key) {
		if (cacheMap != null) {
			return cacheMap.contains(key);
		}
		return false;
	}

	@Override
	public boolean isDownloaded(String key) {
		if (cacheMap != null) {
			return cacheMap.isDownloaded(key);
		}
		return false;
	}

	@Override
	public String getItemPath(String key) {
		if (cacheMap != null) {
			return cacheMap.getPath(key);
		}
		return "";
	}
	public String getItemName(String key) {
		if (cacheMap != null) {
			return cacheMap.getName(key);
		}
		return "";
	}
	@Override
	public String getCacheDirectory() {
		if (cacheMap != null) {
			return cacheMap.getDirectory();
		}
		return "";
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then
	 * gives back the slot.
	 */
	@Override
	public void cancelDownload(String key) {
		if (cacheMap != null && key != null && key.length() > 0) {
			CacheItem.CacheItemStatus status = cacheMap.getStatus(key);
			if (status == CacheItem.CacheItemStatus.QUEUED ||
				status == CacheItem.CacheItemStatus.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.elvabex.soolking.FileDownloader.action.CANCEL",
				null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.elvabex.soolking.extra.FROM_URI", key);
				cancelIntent.putExtra("com.elvabex.soolking.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.elvabex.soolking.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Returns true as soon as the item is marked downloaded and the device is online, before any
	 * asynchronous delete finishes. The outcome arrives later as DELETED or ERROR.
	 */
	@Override
	public boolean deleteItem(String key) {
		boolean success = false;

		if (cacheMap != null && key != null && key.length() > 0 &&
			ConnectivityChecker.isOnline()) {
			boolean downloaded = cacheMap.isDownloaded(key);
			if (downloaded) {
				final String path = cacheMap.getPath(key);
				if (path != null && path.length() > 0) {
					File fileDest = new File(path);
					if (fileDest.exists()) {
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
							@Override public void onResult(boolean success) {
								if (success) {
									cacheMap.setComplete(key, false);
									cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
									broadcastDeleted(key, path);
								} else {
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						task.execute(path);
					} else {
						cacheMap.setComplete(key, false);
						cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
					}
				}
				success = true;
			}
		}
		return success;
	}

	/**
	 * Receivers are unregistered first so no broadcast arrives during teardown. saveIfChanged runs
	 * while cacheMap is still set. The map's listeners are then detached, because the static
	 * registry may keep the map after the service is gone.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	/**
	 * Each bind returns a new ServiceBinder wrapping this service instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(AudioCacheService.this);
	}
}
