/*
 * Loads, expands and saves playlists on the IntentService worker thread, one ACTION_ intent at a
 * time, and reports each outcome as a local broadcast. A static current playlist links the steps:
 * a successful load stores it, an expansion reads it and replaces it with the expanded result, and
 * a save writes whatever it holds, so expand and save depend on an earlier load. Each step records
 * a PlaylistStatus both in a field and in private shared preferences, which the static is...
 * helpers read from other components. A cancel request is handled in onStartCommand on the main
 * thread; it flags the running loader or expander through volatile fields that onHandleIntent
 * checks after each step.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581386177_3c8dc56128_PlaylistManager extends IntentService {
	private static final String	PACKAGE
		= "com.elvabex.soolking.Audioplayer_1581386177_3c8dc56128";
	private static final String	TAG				= PACKAGE + ".PlaylistManager";
	/**
	 * Extras use this prefix, while actions and broadcasts use TAG, so getActionPrefix does not
	 * match the extra keys.
	 */
	private static final String	EXTRA_TAG		= "com.elvabex.soolking.PlaylistManager";

	public static final String	ACTION_LOAD		= TAG + ".action.LOAD";
	public static final String	ACTION_EXPAND	= TAG + ".action.EXPAND";
	public static final String	ACTION_SAVE		= TAG + ".action.SAVE";
	public static final String	ACTION_CANCEL	= TAG + ".action.CANCEL";

	public static final String PLAYLIST_LOADED =
			TAG + ".broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED =
		TAG + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED =
			TAG + ".broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED =
			TAG + ".broadcast.PLAYLIST_SAVED";
	public static final String STATUS_ERROR =
			TAG + ".broadcast.ERROR";

	public static final String EXTRA_FILENAME = EXTRA_TAG + ".extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID
		= EXTRA_TAG + ".extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS
		= EXTRA_TAG + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID
		= EXTRA_TAG + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID
		= EXTRA_TAG + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID
		= EXTRA_TAG + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID
		= EXTRA_TAG + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING
		= EXTRA_TAG + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS
		= EXTRA_TAG + ".extra.STATUS";

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a cancel request and read by onHandleIntent on the worker thread.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance and can be read through getCurrentPlaylist
	 * without one.
	 */
	private static Playlist	currentPlaylist;

	/**
	 * Local broadcast helper.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1581386177_3c8dc56128_PlaylistManager() {
		super("Audioplayer_1581386177_3c8dc56128_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist. A missing extra falls back to one
	 * day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1581386177_3c8dc56128_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * @return Playlist object if the playlist was found and wasn't too old,
	 * 	otherwise null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		// Kept in a field so that onStartCommand and onDestroy can cancel it
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {
			try {
				// The time is taken before the file is loaded, so a slow load does not add to the
				// age.
				long now = System.currentTimeMillis();
				// A missing file throws FileNotFoundException and ends as NOT_FOUND. Other I/O
				// errors end as ERROR_LOADING.
				playlistFile.load(this, filename);

				// If the load was cancelled, the status is left unchanged (still LOADING) and
				// null is returned; onHandleIntent then reports CANCELLED_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					// Example: now = 10,000 and lastModified = 4,000 give an age of 6,000. With a
					// max of 5,000 the file is STALE, and with a max of 0 it is read. A negative
					// age, where the file time lies after now, counts as stale unless the max is 0
					// or less.
					long ageMillis = now - playlistFile.lastModified;
					if (maxAgeMillisecs <= 0 ||
							(ageMillis >= 0 && ageMillis <= maxAgeMillisecs)) {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before returning. onHandleIntent then stores the
						// playlist statically and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
					else {
						// No playlist is read, so null is returned and onHandleIntent broadcasts
						// PLAYLIST_NOT_LOADED carrying STALE.
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the value that setStatus stores in the same preferences file. valueOf throws
	 * IllegalArgumentException for a stored string that is not a constant name. UNKNOWN is
	 * returned when no status has been saved yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences globals = contextWrapper.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (globals != null && globals.contains("STATUS")) {
			status = PlaylistStatus.valueOf(globals.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Every ACTION_ and broadcast constant begins with this prefix, so a receiver can test for it.
	 */
	public static String getActionPrefix() {
		return TAG + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save and falls through to
	 * ERROR_SAVING and an error broadcast. A failed save does the same.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in a field so that onStartCommand and onDestroy can see it
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error status and error broadcast at the end.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status is written to the field and to the preferences, so static readers in other
	 * components see every transition.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1581386177_3c8dc56128_PlaylistManager.PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audioplayer_1581386177_3c8dc56128_PlaylistManager.EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences globals =
			getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (globals != null) {
			SharedPreferences.Editor editor = globals.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus called just after this sees the new
				// value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(STATUS_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name, so receivers can tell apart load, expand, save and
		// cancel failures.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * We override this method so we can stop the async task when we're
	 * killed.
	 */
	@Override
	public void onDestroy() {
		// Cancel a running load unless a save is in progress, and cancel a
		// running expansion.
		if (status != PlaylistStatus.SAVING &&
				playlistFile != null &&
				(playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService calls this on its worker thread for each queued intent in turn, including
	 * CANCEL intents.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so even an empty filename passes
				// through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist;
				// default is 24 h
				long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel signals wins over a loaded result, and the playlist
					// is discarded.
					if (cancelled ||
						(playlistFile != null && playlistFile.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The static playlist is replaced only on success, so a failed load keeps the
				// earlier playlist available to expand and save.
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(Audioplayer_1581386177_3c8dc56128_PlaylistManager.PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// set static version
					setCurrentPlaylist(playlist);
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
				else {	// playlist == null
					Intent i = new Intent();
					i.setAction(PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded, for example STALE or
					// NOT_FOUND.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by an earlier load or expansion. With none,
				// it fails with ERROR_EXPANDING.
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					Resources resources;
					// A missing extra yields resource ID 0, and Resources.getStringArray throws
					// NotFoundException for an ID that does not exist; nothing is expanded then.
					int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test, because "".equals(null) is false. The save
					// flag is then honoured and savePlaylist rejects the null name with
					// ERROR_SAVING. Only an empty string turns off saving.
					if (!"".equals(filename)) {
						// save after expanding only if the caller asks for it
						saveAfterExpanding =
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);
					}

					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null &&
						(resources = getResources()) != null) {
						// Stored in the field so that onStartCommand and onDestroy can cancel it
						// while expand runs.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

						if (expander != null) {
							try {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions =
									resources.getStringArray(descriptionsResId);
								String[] trackTypes =
									resources.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.language = playlist.language;

								expanded = expander.expand(files, titles,
									descriptions, trackTypes).build();
							} catch (Resources.NotFoundException e) {
								e.printStackTrace();
							}
						}
					}

					// Checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even when it produced a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (expanded != null) {
							Intent i = new Intent();
							i.setAction(Audioplayer_1581386177_3c8dc56128_PlaylistManager.PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// set static version
							setCurrentPlaylist(expanded);
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(i);
						}

						// The save runs after the EXPANDED broadcast, and its status of SAVED or
						// ERROR_SAVING replaces EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when it accepts its input. With no current
				// playlist it goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread as each intent arrives, before it is queued. That is why CANCEL
	 * can reach work already running in onHandleIntent. The cancel intent is still passed to super
	 * and queued, where its branch does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel any running load or expansion
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
