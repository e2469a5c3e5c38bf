package com.elvabex.soolking;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists on a worker thread and reports the results through local
 * broadcasts.
 */
public class Audioplayer_1581385866_5872d82271_PlaylistManager extends IntentService {

	// =========== Base action prefix ===========
    private static final String BROADCAST_BASE_ACTION = "com.elvabex.soolking.Audioplayer_1581385866_5872d82271.PlaylistManager.";

	// =========== Actions ===========
    /* Load a playlist. extra = filename */
    public static final String ACTION_LOAD = BROADCAST_BASE_ACTION + "action.LOAD";
    /* Cancel loading or expanding */
    public static final String ACTION_CANCEL = BROADCAST_BASE_ACTION + "action.CANCEL";
    /* Expand the current playlist. */
    public static final String ACTION_EXPAND = BROADCAST_BASE_ACTION + "action.EXPAND";
    /* Save the current playlist, specifying a filename. extra = filename */
    public static final String ACTION_SAVE = BROADCAST_BASE_ACTION + "action.SAVE";

	// =========== Action extras ===========
    /* The filename of the playlist to load or save to */
    public static final String EXTRA_FILENAME = "com.elvabex.soolking.PlaylistManager.extra.FILENAME";
    /* The maximum age, in milliseconds, for a playlist to be considered fresh. */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.elvabex.soolking.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /* The resource ID for an array of files for expanding a playlist */
    public static final String EXTRA_FILES_RES_ID = "com.elvabex.soolking.PlaylistManager.extra.FILES_RES_ID";
    /* The resource ID for an array of titles for the content to expand a playlist with */
    public static final String EXTRA_TITLES_RES_ID = "com.elvabex.soolking.PlaylistManager.extra.TITLES_RES_ID";
    /* The resource ID for an array of descriptions for the content to expand a playlist with */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvabex.soolking.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /* The resource ID for an array of track types for the content to expand a playlist with */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvabex.soolking.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /* True if the playlist should be saved after expanding it, otherwise false */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvabex.soolking.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // =========== Broadcast actions ===========
    /* Playlist has been loaded successfully */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE_ACTION + "broadcast.PLAYLIST_LOADED";
    /* Playlist could not be loaded */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE_ACTION + "broadcast.PLAYLIST_NOT_LOADED";
    /* Playlist has been expanded successfully */
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE_ACTION + "broadcast.PLAYLIST_EXPANDED";
    /* Playlist has been saved successfully */
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE_ACTION + "broadcast.PLAYLIST_SAVED";
    /* Error occurred while loading, expanding or saving a playlist */
    public static final String BROADCAST_ERROR = BROADCAST_BASE_ACTION + "broadcast.ERROR";

	// =========== Broadcast extras ===========
    /* The current status of the PlaylistManager, one of the PlaylistStatus constants */
    public static final String EXTRA_STATUS = "com.elvabex.soolking.PlaylistManager.extra.STATUS";
    /* The instance ID of the playlist to be worked with */
    public static final String EXTRA_PLAYLIST_ID = "com.elvabex.soolking.PlaylistManager.extra.PLAYLIST_ID";

	// =========== Misc. constants ===========
    private static final String PREFS_STATE_KEY = "STATUS";
    /**
     * Status is persisted here so that the static is/read helpers can see it from other components
     * without a live service instance.
     */
    private static final String PREFS_FILENAME = "com.elvabex.soolking.Audioplayer_1581385866_5872d82271.PlaylistManager";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; fits in an int before widening to long, so no overflow.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;   // 1 day
    /** The playlist currently being loaded, expanded or saved */
	private static Playlist currentPlaylist;
    /* Object for storing and loading playlists */
    private volatile Playlist.PlaylistLoader store;
    /* Object for expanding playlists */
    private volatile Playlist.PlaylistExpander expander;
    /* The current status of the service */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** The local broadcast manager used to send actions within the application */
    private LocalBroadcastManager broadcastManager;
    /** True if load or expand was cancelled */
    private volatile boolean cancelled;

    /**
     * Creates the service with the name of its worker thread.
     */
    public Audioplayer_1581385866_5872d82271_PlaylistManager() {
        // The name is used for the IntentService worker thread; all intents are handled one at a
        // time on it.
        super("Audioplayer_1581385866_5872d82271_PlaylistManager");
    }

    /**
     * Creates a load playlist intent.
     *
     * @param filename
     *          the filename of the playlist to load
     * @return
     *          a Intent object containing the specified extras
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Passing the class makes this an explicit intent aimed at this service.
        Intent intent = new Intent(Audioplayer_1581385866_5872d82271_PlaylistManager.ACTION_LOAD, null, context,
                Audioplayer_1581385866_5872d82271_PlaylistManager.class);
        // Filename of playlist to load
        intent.putExtra(Audioplayer_1581385866_5872d82271_PlaylistManager.EXTRA_FILENAME, filename);
        // Load playlist regardless of age
        intent.putExtra(Audioplayer_1581385866_5872d82271_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist with the specified filename.
     *
     * @param filename
     *          the filename of the playlist to load
     * @param maxAgeMillis
     *          the maximum age, in milliseconds, for a playlist to be considered fresh; 0 or less to ignore the age
     * @return
     *          the Playlist object, or null if the playlist could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stays null on cancel, failure, stale or missing file, so callers must treat null as "not
        // loaded" and read status for the reason.
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // Get current time for age check
                long now = System.currentTimeMillis();
                // Age is measured from the time taken before the load, so a slow load does not
                // make the playlist look older.
                store.load(this, filename);
                if (!store.isCancelled() && !store.isFailed()) {
                    // Check playlist age to decide whether it should be updated
                    long age = now - store.lastModified;
                    // A negative age means the file is dated in the future and is treated as stale
                    // too. With maxAgeMillis 0 or less the age is ignored; createLoadIntent passes
                    // 0 for that reason.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Playlist not loaded
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Return loaded playlist
                        playlist = store.readPlaylist(this);
                        // Status is set before the audio service is told, so a status read
                        // triggered by that call already sees FRESH.
                        setStatus(PlaylistStatus.FRESH);
                        // Pass the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Catch FileNotFoundException separately as it is a derived class of IOException
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Status has already been set on every path that returns null except cancel, which
        // onHandleIntent reports as CANCELLED_LOADING.
        return playlist;
    }

    /**
     * Reads the current status stored in the application's shared preferences.
     *
     * @return
     *          the current status, or PlaylistStatus.UNKNOWN if the status has not been stored yet
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // A stored value that is not a PlaylistStatus name makes valueOf throw
        // IllegalArgumentException; only names written by writeStatus are expected.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATE_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATE_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Gets the action prefix for all PlaylistManager actions.
     *
     * @return
     *          the action prefix for all PlaylistManager actions
     */
    public static String getActionPrefix() {
        return BROADCAST_BASE_ACTION;
    }

    /**
     * Sets the current playlist in the PlaylistManager's memory.
     *
     * @param playlist
     *          the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1581385866_5872d82271_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to storage
     *
     * @param playlist
     *          the playlist to save
     * @param filename
     *          the filename to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save playlist to storage and set status
        boolean success = false;
        // Null or empty filename or no playlist skips the write and falls through to the
        // ERROR_SAVING broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Create a store holding the playlist to save
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                // Status becomes SAVED before the broadcast so receivers reading the stored status
                // see the final state.
                setStatus(PlaylistStatus.SAVED);
                // Broadcast that the playlist was successfully saved
                broadcastPlaylistSaved(filename);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for bad arguments and for an IOException from save.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the internal status and stores it in the application's shared preferences.
     *
     * @param status
     *          the current status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFS_STATE_KEY, status);
    }

    /**
     * Sends a broadcast that a playlist was saved. The playlist is not included in the intent.
     *
     * @param filename
     *          the filename that the playlist was saved to
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Sent through the local broadcast manager, so only receivers in this process get it.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes a String preference to the application's shared preferences.
     *
     * @param key
     *          the preferences key
     * @param value
     *          the value to store
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit() writes synchronously on the worker thread, so readStatus in another
                // component sees the new value once this returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message.
     *
     * @param filename
     *          the filename that the error relates to, or null if N/A
     * @param playlistID
     *          the instance ID of the playlist that the error relates to, or null if none
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status at the time of the error is the only detail receivers get about its cause.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Gets the current playlist that the PlaylistManager is working with
	 *
	 * @return
	 *          the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return Audioplayer_1581385866_5872d82271_PlaylistManager.currentPlaylist;
	}

    /**
     * Checks if the stored status is "expanding".
     *
     * @return
     *          true if status is "expanding"
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the stored status indicates that loading or expanding are in progress.
     *
     * @return
     *          true if status indicates that loading or expanding are in progress
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the stored status indicates that saving or expanding are in progress.
     *
     * @return
     *          true if status indicates that saving or expanding are in progress
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancelling the loader is skipped while saving so a write in progress is not interrupted.
     */
    @Override
    public void onDestroy() {
        // Cancel loader and expander processing
        if (status != PlaylistStatus.SAVING && store != null
                && (store.isRunning() || store.isPending())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
		//  Asynchronous processing
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so an empty filename ends in
                // ERROR_LOADING rather than staying LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra a one-day limit applies; createLoadIntent overrides it with 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel can arrive through onStartCommand while loading; any of the three
                    // flags turns the result into CANCELLED_LOADING.
                    if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Broadcast playlist ready and save playlist object for local receiver
                            if (playlist != null) {
                                Intent bIntent = new Intent();
                                bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is kept in the static field because the broadcast
                                // carries only its id and filename.
                                Audioplayer_1581385866_5872d82271_PlaylistManager.currentPlaylist = playlist;
                                bIntent.putExtra(EXTRA_FILENAME, filename);
                                bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(bIntent);
                            }
                        } else {
                            Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bIntent.putExtra(EXTRA_STATUS, status.name());
                            bIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(bIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the playlist's track list
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding always works on the playlist last stored by a load, an expand or
                // setCurrentPlaylist.
                Playlist playlist = Audioplayer_1581385866_5872d82271_PlaylistManager.currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistID = null;
                if (playlist != null) {
                    playlistID = playlist.id;
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename extra is null, not "", so saving can still be requested;
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // A missing resource-ID extra defaults to 0, which getStringArray
                                // rejects with Resources.NotFoundException; nothing is expanded.
                                try {
                                    String[] filenames = res.getStringArray(filesResID);
                                    String[] titles = res.getStringArray(titlesResID);
                                    String[] descriptions = res.getStringArray(descriptionsResID);
                                    String[] trackTypeStrings = res.getStringArray(trackTypesResID);
                                    expander.author = playlist.author;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.description = playlist.description;
                                    expander.language = playlist.language;
                                    expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypeStrings).build();
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // A null expander here means expansion never started; expandedPlaylist is then
                    // null and ERROR_EXPANDING is reported.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Pass the playlist to the audio service
                            AudioService.onPlaylistExpanded(playlist);
                            if (expandedPlaylist != null) {
                                Intent bIntent = new Intent();
                                bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before the
                                // broadcast so receivers fetching it by getCurrentPlaylist get the
                                // new one.
                                Audioplayer_1581385866_5872d82271_PlaylistManager.currentPlaylist = expandedPlaylist;
                                bIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(bIntent);
                            }
                            // Save the playlist if requested
                            if (saveAfterExpanding) {
                                // Runs after EXPANDED is broadcast, so status moves on to SAVING
                                // and then SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Status is set here as well as in savePlaylist so it reads SAVING even when the
                // arguments are rejected.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audioplayer_1581385866_5872d82271_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
		}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancel action immediately rather than via the thread queue
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread while onHandleIntent may be busy, so this
            // sets the volatile flags the worker checks.
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The cancel intent is still passed to super, which queues it; onHandleIntent then
            // ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
