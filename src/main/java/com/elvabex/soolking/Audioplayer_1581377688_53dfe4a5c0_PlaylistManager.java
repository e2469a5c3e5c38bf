/*
 * Runs playlist jobs one at a time on an IntentService worker thread. A load intent reads a
 * playlist from a file or URL and checks its age. An expand intent rebuilds the static current
 * playlist from string-array resources, and a save intent writes the current playlist out. Each
 * job records its progress through setStatus, which keeps a volatile field and a SharedPreferences
 * entry in step, so the static readStatus and is… helpers can report state without a service
 * instance. Results go out as local broadcasts whose actions share ACTION_PREFIX, while cancel
 * intents are caught in onStartCommand ahead of the queue.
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

public class Audioplayer_1581377688_53dfe4a5c0_PlaylistManager extends IntentService { 
   
    /**
     * SharedPreferences file that holds the status under STATUS_KEY, so static readers see what
     * the worker thread last wrote.
     */
    private static final String    PREFS_NAME = "com.elvabex.soolking.Audioplayer_1581377688_53dfe4a5c0.PlaylistManager";
    private final static String    STATUS_KEY = "STATUS";
    
    private static final String    ACTION_PREFIX = "com.elvabex.soolking.Audioplayer_1581377688_53dfe4a5c0.PlaylistManager.";

    private static final String ACTION_LOAD       = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL     = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE       = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND     = ACTION_PREFIX + "action.EXPAND";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    private static final String EXTRA_FILENAME = "com.elvabex.soolking.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.elvabex.soolking.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS      = "com.elvabex.soolking.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.elvabex.soolking.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elvabex.soolking.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvabex.soolking.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvabex.soolking.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvabex.soolking.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elvabex.soolking.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it, and onDestroy checks it to leave a save alone.
     */
    private volatile PlaylistStatus                 status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander      expander;
    /**
     * Set by a cancel intent in onStartCommand and checked by the load and expand branches.
     */
    private volatile boolean                    cancelled;
    
    /**
     * Static, so it outlives a single service run: load and expand replace it, expand and save
     * read it, and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist                     currentPlaylist;
    
    /**
     * Puts a max age of 0, which fails the maxAgeMillis > 0 test in loadPlaylist, so playlists
     * loaded through this intent are never marked STALE however old they are.
     */
    static Intent createLoadIntent(Context context, String filenameOrUrl) {
        
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581377688_53dfe4a5c0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filenameOrUrl);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
        
    }
    
    public Audioplayer_1581377688_53dfe4a5c0_PlaylistManager() {
        super("Audioplayer_1581377688_53dfe4a5c0_PlaylistManager");
        
    }    
    
    /**
     * Loads through a new PlaylistLoader kept in the loader field so a cancel can reach it. It
     * returns a playlist only when the load neither failed nor was cancelled and passed the age
     * check. Otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or, for a
     * cancelled loader, leaves the status at LOADING for the caller to resolve.
     */
    private Playlist loadPlaylist(String location, long maxAgeMillis) {
        
        loader = new Playlist.PlaylistLoader();
        
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, location);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // A negative age means the stored lastModified is later than the start time; it
                    // is treated as stale just like an over-age playlist.
                    long age = startTime-loader.lastModified;
                    
                    // Example: with the one-day default of 86,400,000 and lastModified two days
                    // before startTime, age is 172,800,000, so the status becomes STALE and null
                    // is returned, which onHandleIntent reports as PLAYLIST_NOT_LOADED carrying
                    // STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // as currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
                
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // ahead of the next one to report NOT_FOUND rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
                
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        
        // Error statuses are written once after the try, so a failing path ends with a single
        // status write.
        if (errorStatus != null) {
            setStatus(errorStatus);
        }
        
        return playlist;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored enum name is turned
     * back into a value with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
        
            if (prefs.contains(STATUS_KEY)) {
                String statusAsString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusAsString);
            }
        }
        
        return status;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * error stays true unless save returns without throwing, so a null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING and an error broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
      
            // The saving loader goes into the loader field; onDestroy does not cancel it while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);            
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    error = false;
                    
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        
    }
    
    /**
     * Updates memory and preferences together; callers set the status before broadcasting because
     * broadcastError reads this field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
        
    }
    
    private void broadcastPlaylistSaved(String filename) {
        
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
     * value.
     */
    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
        
    }


    /**
     * Sends BROADCAST_ERROR with the current status name; filename and playlistId are added only
     * when not null, so receivers must treat both extras as optional.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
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
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These helpers read the persisted status, so they work from any ContextWrapper without a
     * running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Set here because onCreate runs before any intent reaches onStartCommand or
        // onHandleIntent, and every broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
    }

    @Override
    public void onDestroy() {
        
        // A pending or running loader is cancelled unless the status is SAVING, so stopping the
        // service does not cancel a save in progress.
        if ((status != PlaylistStatus.SAVING && loader != null) 
            && (loader.isPending()
                || loader.isRunning()))  {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (expander != null && (expander.isPending()
                || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
        
    }

    /**
     * Runs on the worker thread one intent at a time, so load, expand and save jobs of this
     * service do not overlap; cancel intents are acted on earlier, in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filenameOrUrl = intent.getStringExtra(EXTRA_FILENAME);
                // Max age defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                Playlist playlist = null;
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filenameOrUrl != null && !"".equals(filenameOrUrl)) {
                    playlist = loadPlaylist(filenameOrUrl, maxAgeMillis);
                    boolean loaderCancelled = loader != null && loader.isCancelled();
                    boolean expanderCancelled = expander != null && expander.isCancelled();
                    
                    // Cancellation is checked before the result, so a cancel that lands after
                    // loading finished still reports CANCELLED_LOADING and the playlist is not
                    // stored.
                    if (cancelled || loaderCancelled || expanderCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filenameOrUrl, null);
    
                    } else if (playlist != null) {
                        if (playlist != null) {
                            
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast so receivers
                            // calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filenameOrUrl);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                    } else {
                        
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why nothing loaded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING from loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filenameOrUrl);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenameOrUrl, null);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // A local snapshot of the static playlist, so this job keeps working on one object
                // even if setCurrentPlaylist replaces it meanwhile.
                final Playlist livePlaylist = currentPlaylist;
                Playlist playlist = null;
                String playlistId = null;
                if (livePlaylist != null) {
                    playlistId = livePlaylist.id;
                    
                    // A missing extra gives 0, which is not a valid resource ID, so getStringArray
                    // will throw Resources.NotFoundException and nothing is expanded.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the save extra true
                    // savePlaylist is still called and ends in ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // Only a cancel seen before expansion starts returns here; a later one is
                    // caught through the expander's own flag below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, livePlaylist.id);
                        return;
                        
                    } else if (livePlaylist != null) {
                        
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the live playlist's id and name, and gets its
                            // author, image URL, description and language before expand builds the
                            // new playlist.
                            expander = new Playlist.PlaylistExpander(livePlaylist.id, livePlaylist.name);
                            
                            if (expander != null) {
                                try {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                
                                    expander.author = livePlaylist.author;
                                    expander.imageUrl = livePlaylist.imageUrl;
                                    expander.description = livePlaylist.description;
                                    expander.language = livePlaylist.language;
                                
                                    playlist = expander.expand(files, titles, descriptions, trackTypes)
                                                       .build();
                                } catch (Resources.NotFoundException e) {
                                    // A missing resource leaves playlist null, which leads to
                                    // ERROR_EXPANDING below.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    
                    // This local shadows the cancelled field and reflects only the expander's
                    // flag.
                    boolean cancelled = expander != null && expander.isCancelled();
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,  playlistId);
    
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the playlist as it was before expansion, while
                        // currentPlaylist is set to the expanded one just below.
                        AudioService.onPlaylistExpanded(livePlaylist);
                        
                        if (playlist != null) {
                            
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                        
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    
                } else {
                    // With no current playlist there is nothing to expand; playlistId is still
                    // null, so the error broadcast carries no playlist ID extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filenameOrUrl = intent.getStringExtra(EXTRA_FILENAME);
                
                // Saves whatever the static currentPlaylist holds; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filenameOrUrl);
                
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
            
        }
        
    }
    
    /**
     * Intents wait in the worker queue, so a cancel is caught here on the main thread to reach the
     * running loader and expander at once. The intent is still passed to super, which queues it
     * for onHandleIntent, where ACTION_CANCEL has an empty branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
    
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
        
        return super.onStartCommand(intent, flags, startId);
    }
    

}
