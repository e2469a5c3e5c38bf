/*
 * Runs playlist work as an IntentService: LOAD, EXPAND and SAVE intents are handled one at a time
 * on a worker thread in onHandleIntent, while CANCEL is intercepted in onStartCommand on the main
 * thread so it can stop work already running. Each step records a PlaylistStatus both in memory
 * and in private SharedPreferences, so the static getStatus helpers let other components poll
 * progress, and outcomes are announced through local broadcasts. The static currentPlaylist ties
 * the actions together: a successful load or expansion stores it, and EXPAND and SAVE start from
 * whatever it holds, so a load or setCurrentPlaylist normally comes first.
 */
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

public class Audioplayer_1581385393_6462850433_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast string below begins with this prefix, which getActionPrefix hands
     * to callers; the extra keys use a shorter, different prefix.
     */
    private static final String PLAYLIST_MANAGER_PACKAGE_PREFIX =
            "com.elvabex.soolking.Audioplayer_1581385393_6462850433.PlaylistManager.";
    private static final String PREFS_NAME =
            "com.elvabex.soolking.Audioplayer_1581385393_6462850433.PlaylistManager";
    /**
     * Single preferences key under which setStatus stores the status name for getStatus to read
     * back.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD =
            "com.elvabex.soolking.Audioplayer_1581385393_6462850433.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.elvabex.soolking.Audioplayer_1581385393_6462850433.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.elvabex.soolking.Audioplayer_1581385393_6462850433.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.elvabex.soolking.Audioplayer_1581385393_6462850433.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED =
            "com.elvabex.soolking.Audioplayer_1581385393_6462850433.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.elvabex.soolking.Audioplayer_1581385393_6462850433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.elvabex.soolking.Audioplayer_1581385393_6462850433.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.elvabex.soolking.Audioplayer_1581385393_6462850433.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            "com.elvabex.soolking.Audioplayer_1581385393_6462850433.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.elvabex.soolking.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.elvabex.soolking.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.elvabex.soolking.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.elvabex.soolking.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.elvabex.soolking.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elvabex.soolking.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.elvabex.soolking.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.elvabex.soolking.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.elvabex.soolking.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives any one service instance; written by the loaded and expanded
     * broadcasts and by setCurrentPlaylist, read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * These four fields are volatile because onStartCommand and onDestroy read or change them on
     * the main thread while onHandleIntent works on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Set to UNKNOWN by the constructor without being persisted; only setStatus writes it through
     * to preferences.
     */
    private volatile PlaylistStatus status;

    private LocalBroadcastManager broadcastManager;


    public Audioplayer_1581385393_6462850433_PlaylistManager() {

        super("Audioplayer_1581385393_6462850433_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader field holds the save loader, so it is left alone then and a
        // save in progress is not marked cancelled by teardown.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because the worker thread is busy with
            // the intent being cancelled; flagging the loader and expander lets that work stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super and later reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Status goes to LOADING first; loadPlaylist then overwrites it with the outcome,
            // which the not-loaded broadcast reports.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            Playlist playlist = null;
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAge);

            // Cancellation wins over the result, so even a playlist that was read is reported as
            // CANCELLED_LOADING rather than broadcast as loaded.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist != null) {
                // Also stores the playlist in currentPlaylist for later EXPAND and SAVE intents.
                broadcastPlaylistLoaded(playlist, filename);
            }
            else {
                broadcastPlaylistNotLoaded(filename);
            }
            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // Expansion starts from the playlist left by an earlier load or setCurrentPlaylist;
            // with none, the branch at the end reports ERROR_EXPANDING with no id.
            final Playlist unexpanded = getCurrentPlaylist();
            String id = null;
            if (unexpanded != null) {
                id = unexpanded.id;
                // Resource ids default to 0 when absent, which getStringArray rejects with an
                // exception, and nothing is expanded.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off here; a null filename still passes if the
                // flag is set, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpanded.id);
                    return;
                }
                else if (unexpanded != null) {
                    final Resources res = this.getResources();
                    if (res != null) {
                        // Stored in the field before expanding so that a CANCEL or onDestroy can
                        // call cancel on it mid-expansion.
                        expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
                        if (expander != null) {
                            try {
                                final String[] fileUrls = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                final Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.description = unexpanded.description;
                                currentExpander.author = unexpanded.author;
                                currentExpander.imageUrl = unexpanded.imageUrl;
                                currentExpander.language = unexpanded.language;

                                // expand receives the four arrays read from resources, and the
                                // expander already carries the metadata copied from the unexpanded
                                // playlist above.
                                playlist = currentExpander.expand(fileUrls, titles, descriptions, trackTypes)
                                        .build();
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }


                // If we were cancelled, there is no point saving the playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is given the unexpanded playlist, not the one just built.
                    AudioService.onPlaylistExpanded(unexpanded);

                    // The broadcast replaces currentPlaylist with the expanded playlist before the
                    // optional save, so a later SAVE intent writes the expanded version.
                    broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
                return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }

        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever currentPlaylist holds; a null playlist or a null or empty filename
            // ends in ERROR_SAVING inside savePlaylist.
            final Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            return;
        }

        if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Returns a playlist only when the file is fresh, setting status to FRESH and notifying
     * AudioService; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING. On
     * cancellation it returns null without changing status, leaving onHandleIntent to set
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Assigned to the field so CANCEL and onDestroy can mark it cancelled while the load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.isFailed()) {
                    return null;
                }

                final long elapsed = now - loader.lastModified;
                // With maxAge 0 or less any file is fresh. Otherwise a lastModified in the future
                // (negative elapsed) is stale too. Example: maxAge 86400000 and elapsed 90000000
                // gives STALE.
                if (!(maxAge > 0 && (elapsed < 0L || elapsed > maxAge))) {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a new PlaylistLoader built from it. Success sets SAVED and
     * broadcasts the filename; a null playlist, a null or empty filename, or an IOException falls
     * through to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
            	e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the in-memory value and the persisted one stay in
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers can tell
        // why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name is always included; filename and playlist id are added only when non-null,
     * so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, unlike apply, so the status is stored before the
                // worker moves on to its next step.
                editor.commit();
            }
        }
    }

    static public String getActionPrefix() {
        return PLAYLIST_MANAGER_PACKAGE_PREFIX;
    }

    /**
     * Reads the persisted status so callers outside the service can see it, returning UNKNOWN when
     * nothing was stored. valueOf would throw on a stored string that is not a constant name, but
     * setStatus only writes names.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus status = defaultStatus;
        SharedPreferences sharedPref =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(PREFS_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(
                        sharedPref.getString(PREFS_KEY_STATUS, defaultStatus.name()));
            }
        }
        return status;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1581385393_6462850433_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a file of any age, so the one-day default
        // applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These checks read preferences on each call, so they reflect the last persisted status even
     * after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers supply the playlist that EXPAND and SAVE will use without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
