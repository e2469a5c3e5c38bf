/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, picking the
 * work by intent action, and reports each outcome through local broadcasts. Every status change
 * goes through setStatus, which updates a volatile field and commits the value to private shared
 * preferences, so the static readStatus helpers can query it from any context without a service
 * instance. A load or expand stores its playlist in a static field that EXPAND and SAVE read, so
 * both need an earlier LOAD or setLoadedPlaylist. Cancel intents are acted on in onStartCommand on
 * the main thread, which flags the instance and cancels the current loader or expander.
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

public class Audioplayer_1581389200_523300f6a3_PlaylistManager extends IntentService {
    /**
     * Name of the private preference file that holds the persisted status; getPrefsPrefix returns
     * it with a dot appended.
     */
    private final static String PREFS_NAME = "com.elvabex.soolking.Audioplayer_1581389200_523300f6a3.PlaylistManager";
    private static final String INTENT_ACTION_PREFIX = "com.elvabex.soolking.Audioplayer_1581389200_523300f6a3.PlaylistManager.action.";
    /**
     * Actions dispatched by onHandleIntent; CANCEL is queued there too but is acted on only in
     * onStartCommand.
     */
    public final static String ACTION_LOAD = INTENT_ACTION_PREFIX + "LOAD";
    public final static String ACTION_EXPAND = INTENT_ACTION_PREFIX + "EXPAND";
    public final static String ACTION_SAVE = INTENT_ACTION_PREFIX + "SAVE";
    public final static String ACTION_CANCEL = INTENT_ACTION_PREFIX + "CANCEL";
    public final static String BROADCAST_ACTION_PREFIX = "com.elvabex.soolking.Audioplayer_1581389200_523300f6a3.PlaylistManager.broadcast.";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    public static final String EXTRA_FILENAME = "com.elvabex.soolking.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.elvabex.soolking.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.elvabex.soolking.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.elvabex.soolking.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvabex.soolking.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvabex.soolking.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.elvabex.soolking.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvabex.soolking.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * When this extra is absent, LOAD uses one day as the maximum age; createLoadIntent sets it to
     * 0, which accepts any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.elvabex.soolking.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance; set on a successful load or expand and
     * read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
     * thread assigns them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand on a cancel intent, and it stays true for the life of this
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so the broadcast helpers can
     * use it without a null check.
     */
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1581389200_523300f6a3_PlaylistManager() {
        // The name passed to super names the IntentService worker thread.
        super("Audioplayer_1581389200_523300f6a3_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent whose max age of 0 makes loadPlaylist accept a stored
     * playlist of any age.
     */
    static Intent createLoadIntent(Context context, String pFilename) {
        Intent returnIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581389200_523300f6a3_PlaylistManager.class);
        returnIntent.putExtra(EXTRA_FILENAME, pFilename);
        returnIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return returnIntent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the age check
     * passes. Otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND, or leaves
     * status at LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(String pFilename, long pMaxAgeMillis) {
        PlaylistStatus statusOnError;

        loader = new Playlist.PlaylistLoader();
        Playlist returnPlaylist = null;
        if (loader != null) {
            try {
                // Taken before load, so the time spent loading does not add to the measured age.
                long now = System.currentTimeMillis();
                loader.load(this, pFilename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    long lLoaderAge = now - loader.lastModified;

                    // A max age of zero or less accepts any age. A negative age, where the stored
                    // lastModified is later than now, counts as stale. Example: max 86400000 with an
                    // age of 90000000 gives STALE.
                    if (pMaxAgeMillis <= 0 || (lLoaderAge >= 0 && lLoaderAge <= pMaxAgeMillis)) {
                        returnPlaylist = loader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told on the worker thread before onHandleIntent sends
                        // the LOADED broadcast.
                        AudioService.onPlaylistLoaded(returnPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // Returns null without an error status when the loader reports cancelled after
                // loading.
                return returnPlaylist;
            } catch (FileNotFoundException e) {
                // This catch comes before the IOException one because FileNotFoundException is a
                // subclass of it. In the other order the file would be reported as ERROR_LOADING
                // instead of NOT_FOUND.
                statusOnError = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                statusOnError = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(statusOnError);
        }
        return returnPlaylist;
    }

    /**
     * Reads the persisted status, so it works without a running service and returns UNKNOWN when
     * none was ever written. A stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            returnStatus = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return returnStatus;
    }

    public static String getPrefsPrefix() {
        return Audioplayer_1581389200_523300f6a3_PlaylistManager.PREFS_NAME + ".";
    }

    /**
     * Lets other code seed the static playlist that EXPAND and SAVE operate on.
     */
    static void setLoadedPlaylist(Playlist pPlaylist) {
        loadedPlaylist = pPlaylist;
    }

    /**
     * Only a successful save returns early. A null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist pPlaylist, String pFilename) {
        if (pPlaylist != null && pFilename != null && !"".equals(pFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field; onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(pPlaylist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, pFilename);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(pFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(pFilename, null);
    }

    /**
     * Because commit writes synchronously, the status is in the preference file before any
     * broadcast that follows this call.
     */
    private void setStatus(PlaylistStatus pStatus) {
        status = pStatus;
        writeStatus(PREF_KEY_STATUS, pStatus);
    }

    private void broadcastSaved(String pPlaylistFilename) {
        Intent pIntent = new Intent();
        pIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        pIntent.addCategory(Intent.CATEGORY_DEFAULT);
        pIntent.putExtra(EXTRA_FILENAME, pPlaylistFilename);
        broadcaster.sendBroadcast(pIntent);
    }

    private void writeStatus(final String pKey, final PlaylistStatus pValue) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(pKey, pValue.name());
                edit.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which operation failed; the filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String pFilename, String pPlaylistID) {
        Intent pIntent = new Intent();
        pIntent.setAction(BROADCAST_ERROR);
        pIntent.addCategory(Intent.CATEGORY_DEFAULT);
        pIntent.putExtra(EXTRA_STATUS, status.name());
        if (pFilename != null) {
            pIntent.putExtra(EXTRA_FILENAME, pFilename);
        }
        if (pPlaylistID != null) {
            pIntent.putExtra(EXTRA_PLAYLIST_ID, pPlaylistID);
        }
        broadcaster.sendBroadcast(pIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus lStatus = readStatus(contextWrapper);
        return lStatus == PlaylistStatus.LOADING || lStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus lStatus = readStatus(contextWrapper);
        return lStatus == PlaylistStatus.SAVING || lStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when it is running or pending and no save is in
        // progress; the expander only when it is running or pending.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent pIntent) {
        if (pIntent != null) {
            final String lAction = pIntent.getAction();
            if (ACTION_LOAD.equals(lAction)) {
                // Persisted before the filename check, so isLoadingOrExpanding reports true for
                // the whole time this request is handled.
                setStatus(PlaylistStatus.LOADING);

                String lFilename = pIntent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long lMaxAgeMillis = pIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips the loader and reports ERROR_LOADING at once.
                if (lFilename == null || "".equals(lFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(lFilename, null);
                } else {
                    Playlist lLoadedPlaylist = loadPlaylist(lFilename, lMaxAgeMillis);

                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a cancel is dropped and never stored in loadedPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(lFilename, null);
                    } else if (lLoadedPlaylist != null) {
                        if (lLoadedPlaylist != null) {
                            Intent pIntent2 = new Intent();
                            pIntent2.setAction(BROADCAST_PLAYLIST_LOADED);
                            pIntent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver calling getLoadedPlaylist
                            // already sees the new playlist.
                            loadedPlaylist = lLoadedPlaylist;
                            pIntent2.putExtra(EXTRA_FILENAME, lFilename);
                            pIntent2.putExtra(EXTRA_PLAYLIST_ID, lLoadedPlaylist.id);
                            broadcaster.sendBroadcast(pIntent2);
                        }
                    } else {
                        Intent pIntent2 = new Intent();
                        pIntent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        pIntent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // NOT_LOADED carries the status, which is one of STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        pIntent2.putExtra(EXTRA_STATUS, status.name());
                        pIntent2.putExtra(EXTRA_FILENAME, lFilename);
                        broadcaster.sendBroadcast(pIntent2);
                    }
                }
            } else if (ACTION_EXPAND.equals(lAction)) {
                setStatus(PlaylistStatus.EXPANDING);

                // With no loaded playlist this ends in ERROR_EXPANDING and an error broadcast with
                // neither filename nor playlist id.
                Playlist pPlaylist = loadedPlaylist;
                if (pPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String lPlaylistID = pPlaylist.id;
                // A resource id of 0 is passed unchanged to getStringArray when the extra is
                // missing; the NotFoundException it throws leaves the playlist unexpanded.
                int filesResId = pIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = pIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = pIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = pIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String lFilename = pIntent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test. If the extra asks for saving,
                // savePlaylist then rejects it with ERROR_SAVING after a successful expand.
                boolean lSaveAfterExpanding = !"".equals(lFilename) && pIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

                // This only sees a cancel that arrived before this point; a cancel during
                // expand is caught by the isCancelled check below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pPlaylist.id);
                    return;
                } else if (pPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the current playlist's id and name and copies
                        // its author, image URL, description and language before expanding.
                        expander = new Playlist.PlaylistExpander(pPlaylist.id, pPlaylist.name);
                        if (expander != null) {
                            try {
                                String[] newFiles = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypeNames = res.getStringArray(trackTypesResId);
                                expander.author = pPlaylist.author;
                                expander.imageUrl = pPlaylist.imageUrl;
                                expander.description = pPlaylist.description;
                                expander.language = pPlaylist.language;
                                expandedPlaylist = expander.expand(newFiles, titles, descriptions, trackTypeNames).build();
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lPlaylistID);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expanding;
                    // loadedPlaylist is replaced with the expanded one just below.
                    AudioService.onPlaylistExpanded(pPlaylist);
                    if (expandedPlaylist != null) {
                        Intent pIntent2 = new Intent();
                        pIntent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        pIntent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast and before the optional save, so later
                        // SAVE requests write the expanded playlist.
                        loadedPlaylist = expandedPlaylist;
                        pIntent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(pIntent2);
                    }
                    // Runs after the EXPANDED broadcast, so status moves on from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (lSaveAfterExpanding) {
                        savePlaylist(expandedPlaylist, lFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, lPlaylistID);
                }
            } else if (ACTION_SAVE.equals(lAction)) {
                setStatus(PlaylistStatus.SAVING);
                // With no loaded playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, pIntent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(lAction)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent pIntent, int flags, int startId) {
        // This runs on the main thread, so it can flag a cancel while onHandleIntent is still
        // working on the worker thread. The cancel intent is still handed to super below and
        // queued, where onHandleIntent ignores it.
        if (pIntent != null && ACTION_CANCEL.equals(pIntent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Calling stopSelf ends the service at once and triggers onDestroy
            // cancellation of any loader or expander that is still running.
            stopSelf();
        }

        return super.onStartCommand(pIntent, flags, startId);
    }
}
