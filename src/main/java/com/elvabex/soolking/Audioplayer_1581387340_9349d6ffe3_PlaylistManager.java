/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Each step first records a PlaylistStatus,
 * both in a field and in private shared preferences, so activities can poll it through readStatus
 * and the isLoading, isSaving and isExpanding helpers. The playlist from a successful load or
 * expand is kept in a static field that later expand and save intents read, so one of those needs
 * a prior load or setLoadedPlaylist. Cancel intents skip the queue in onStartCommand and flag the
 * running loader or expander from the main thread.
 */
package com.elvabex.soolking;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.elvabex.soolking.Playlist.PlaylistExpander;
import com.elvabex.soolking.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581387340_9349d6ffe3_PlaylistManager extends IntentService {

	// Intents processed by onHandleIntent
	private static final String ACTION_LOAD = "com.elvabex.soolking.Audioplayer_1581387340_9349d6ffe3.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.elvabex.soolking.Audioplayer_1581387340_9349d6ffe3.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.elvabex.soolking.Audioplayer_1581387340_9349d6ffe3.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.elvabex.soolking.Audioplayer_1581387340_9349d6ffe3.PlaylistManager.action.SAVE";
	
	private static final String EXTRA_FILENAME = "com.elvabex.soolking.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elvabex.soolking.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.elvabex.soolking.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elvabex.soolking.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvabex.soolking.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvabex.soolking.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvabex.soolking.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.elvabex.soolking.PlaylistManager.extra.PLAYLIST_ID";
	
	static final String EXTRA_STATUS = "com.elvabex.soolking.PlaylistManager.extra.STATUS";
	
	// Broadcasts sent at the completion of onHandleIntent
	static final String ACTION_PLAYLIST_LOADED = "com.elvabex.soolking.Audioplayer_1581387340_9349d6ffe3.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.elvabex.soolking.Audioplayer_1581387340_9349d6ffe3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.elvabex.soolking.Audioplayer_1581387340_9349d6ffe3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.elvabex.soolking.Audioplayer_1581387340_9349d6ffe3.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.elvabex.soolking.Audioplayer_1581387340_9349d6ffe3.PlaylistManager.broadcast.ERROR";
	
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Shared by every instance and by callers through getLoadedPlaylist and setLoadedPlaylist;
	 * here it is replaced only after a successful load or expand and is never cleared.
	 */
	private static Playlist loadedPlaylist;
	
	// references for cancelling
	private volatile PlaylistLoader loader;
	/**
	 * Volatile because onStartCommand and onDestroy read and flag these on the main thread while
	 * onHandleIntent works on the worker thread.
	 */
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	
	// current status, also kept in the shared preferences for activities
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// manager for the broadcasts
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1581387340_9349d6ffe3_PlaylistManager() {
	    super("Audioplayer_1581387340_9349d6ffe3_PlaylistManager");           
	}
	
	/**
	 * Sets the max age to 0, which turns off the staleness check in loadPlaylist; an intent
	 * without this extra gets a one-day limit in onHandleIntent instead.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581387340_9349d6ffe3_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file is
	 * young enough; other paths return null after setting a status, except a cancelled load, which
	 * keeps LOADING for onHandleIntent to turn into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// only use the loaded data if the loader was neither cancelled nor failed
				if (!loader.isCancelled() && !loader.isFailed()) {
					long fileAge = now - loader.lastModified;
					// check the age of the file list
					if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Must precede the catch of its superclass IOException so a missing file reports
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	
	/**
	 * Reads the same preferences file that writeStatus uses, giving UNKNOWN when nothing has been
	 * stored; a stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.elvabex.soolking.Audioplayer_1581387340_9349d6ffe3.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	/**
	 * Same text as the preferences file name, with a trailing dot.
	 */
	public static String getPrefix() {
		return "com.elvabex.soolking.Audioplayer_1581387340_9349d6ffe3.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Updates both the field that broadcasts copy and the stored value readStatus sees; callers
	 * set the status before calling broadcastError, which puts it in the broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(STATUS_KEY, newStatus);
	}
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.elvabex.soolking.Audioplayer_1581387340_9349d6ffe3.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the caller goes on
				// to broadcast.
				editor.commit();
			}
		}
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast; only a completed save returns early with SAVED and a saved broadcast. The
	 * new loader replaces the field, so a cancel during the save flags this one.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);		
		broadcastError(filename, null);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// create a local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While SAVING the loader is left unflagged, so destroying the service does not mark a
		// save in progress as cancelled; the expander is flagged whatever the status.
		if (	status != PlaylistStatus.SAVING &&
				loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (	expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
		// a load or expand already running on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit, whereas newLoadIntent always sends 0 for
				// no limit.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename,maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// ignore the returned value if this service is being cancelled
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending, so a receiver that calls getLoadedPlaylist gets
						// this playlist.
						loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// The status here is STALE, NOT_FOUND or ERROR_LOADING and travels in the
					// broadcast so receivers can tell why nothing loaded.
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);					
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever the last load or expand left in the static field; with none,
				// the outer else reports ERROR_EXPANDING without an id.
				Playlist oldPlaylist = loadedPlaylist;
				if (oldPlaylist != null) {
					final String id = oldPlaylist.id;
					Playlist newPlaylist = null;
					// A resource id of 0 is passed straight to getStringArray when its extra is
					// missing; the NotFoundException it throws leaves the playlist unexpanded.
					final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null and passes the empty check, so the boolean extra
					// alone decides; savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// stop here if this service is being cancelled
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								// read the resource arrays the playlist is expanded with
								try {
									String[] filenames = resources.getStringArray(filenamesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.author = oldPlaylist.author;
									expander.imageUrl = oldPlaylist.imageUrl;
									expander.description = oldPlaylist.description;
									expander.language = oldPlaylist.language;
									newPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}
					// Cancellation is checked first, so a cancel wins even when expansion produced
					// a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the playlist as it was before expanding; loadedPlaylist is
						// replaced only below.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, as after a load, so receivers read the expanded
							// playlist.
							loadedPlaylist = newPlaylist;

							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save is sent after the expanded broadcast, so its saved or error
						// broadcast follows it.
						if (save)
							savePlaylist(newPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);						
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again for a valid request, then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Carries the current status so receivers learn which step failed; the filename and playlist
	 * id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(ACTION_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			error.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(error);
	}
	
	static Playlist getLoadedPlaylist() {
		return Audioplayer_1581387340_9349d6ffe3_PlaylistManager.loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts here and in isSaving, so both report true during an expansion.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
}
