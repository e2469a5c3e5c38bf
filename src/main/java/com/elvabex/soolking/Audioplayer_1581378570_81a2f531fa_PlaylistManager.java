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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audioplayer_1581378570_81a2f531fa_PlaylistManager extends IntentService {
	/**
	 * Used by this service to keep track of the current playlist.
	 */
	private static Playlist currentPlaylist; 
	/**
	 * An instance of the PlaylistLoader class used to load or save a playlist.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * An instance of the PlaylistExpander class used to expand a playlist.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;	
	/**
	 * Indicates if an operation (loading or expanding) has been cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Keeps track of and provides the current status of the current playlist.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Manages local broadcasting of intents.
	 */
	private LocalBroadcastManager broadcaster;	
	/**
	 * @see IntentService
	 */
	public Audioplayer_1581378570_81a2f531fa_PlaylistManager() {
		// The name passed to the superclass names the worker thread that runs onHandleIntent, so
		// all load, expand and save requests run one after another on that single thread.
		super("Audioplayer_1581378570_81a2f531fa_PlaylistManager");
	}
	
	/**
	 * Creates an {@link Intent} for loading a playlist.
	 *
	 * @param context
	 *            Used to create the intent.
     * @param filename
	 *            The filename of the playlist file.
     * @return result New intent for loading a playlist.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// Load intents always carry a maximum age of 0, which loadPlaylist treats as "no limit",
		// so the 86400000 ms (one day) default in onHandleIntent only applies to intents built
		// elsewhere without this extra.
		final String action = 
			getActionPrefix() + "action.LOAD";
		final Intent result = new Intent(action, null, context, 
			Audioplayer_1581378570_81a2f531fa_PlaylistManager.class);
		result.putExtra(
			getExtraPrefix() + "FILENAME", 
			filename);
		result.putExtra(
			getExtraPrefix() + "MAX_AGE_MILLISECS", 
			0L);
		return result;
	}
	
	/**
	 * Loads the playlist from the given filename.
	 * 
	 * @param fileName
	 * 		The name of the file to load as a playlist.
	 * @param maxAgeMilliSecs
	 * 		The maximum allowed age in milliseconds of the file with the given
	 * 		filename. It's age is determined from its lastModified date in
	 * 		comparison to the current date and time.
	 * @return
	 * 		The playlist if it was loaded and is of valid age. If the file is
	 * 		not found or modified too long ago then null is returned. If an
	 * 		exception is thrown it will be reported with a stack trace and 
	 * 		null will also be returned.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
		Playlist result = null;
		// The loader is stored in a field before load runs so that onStartCommand and onDestroy,
		// which run on the main thread, can set its state to CANCELLED while this worker thread is
		// still loading.
		playlistLoader = new Playlist.PlaylistLoader();
		// Make sure the playlist loader has been initialized here so that it
		// can be interrupted in the cancel operation of this service.
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the measured
				// age. For example, a file modified at 1000 ms read at 5000 ms has an age of 4000
				// ms and passes a limit of 4000 ms.
				final long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, fileName); 
				// Examine the result if the loading was not cancelled.
				if (!playlistLoader.isCancelled() && 
					!playlistLoader.isFailed()) {
					// Determine the age of the saved playlist.
					final long age = currentTime - 
						playlistLoader.lastModified;
					// The result will only be set if the saved playlist's age
					// is within the allowed limit.
					if (maxAgeMilliSecs <= 0 ||
						(age >= 0 && age <= maxAgeMilliSecs)) {
						// The status becomes FRESH and the audio service is told about the
						// playlist before onHandleIntent checks for cancellation. A cancelled load
						// can therefore still reach the audio service.
						result = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH); 
						// Signal the audio service that a playlist has been
						// loaded.
						AudioService.onPlaylistLoaded(result);
					} else { 
						// If the maximum age is set to a positive number then a
						// negative age or one that exceeds it will fail.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.isFailed()) {
					// A file that does not parse is an error too.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException _e) {
				// A missing file is reported as NOT_FOUND and never as ERROR_LOADING, so callers
				// can tell the two cases apart. Neither case prints a stack trace except the
				// general I/O error below.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException _e) {
				_e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
		// The result is null when loading was cancelled, failed, stale, or threw an exception; the
		// status written above says which case occurred.
		return result;
	}

	/**
	 * Retrieves the status of the current playlist.
	 * 
	 * @param context
	 *            Used to retrieve the status. 
	 * @return
	 *            The status. If none could be retrieved then the UNKNOWN status
	 *            value is returned.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// The stored status is shared across processes and service instances through shared
		// preferences, so it can still read LOADING or SAVING after the service has died in the
		// middle of an operation.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The shared preferences where statues values are persisted.
		final SharedPreferences sharedPrefs = context.
			getSharedPreferences(Audioplayer_1581378570_81a2f531fa_PlaylistManager.getActionPrefix().
			substring(0, Audioplayer_1581378570_81a2f531fa_PlaylistManager.getActionPrefix().length() - 1), 
			Context.MODE_PRIVATE);
		// The preferences file name is the action prefix without its trailing dot, and must match
		// the name used in saveStatus.
		if (sharedPrefs != null && 
			sharedPrefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a constant of
			// PlaylistStatus, for example after a constant has been renamed.
			result = PlaylistStatus.valueOf(sharedPrefs.getString(
				"STATUS", 
				PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Returns the common prefix of the events published by this service.
	 */
	public static String getActionPrefix() {
		return "com.elvabex.soolking.Audioplayer_1581378570_81a2f531fa.PlaylistManager.";
	}
	
	/**
	 * Returns the common prefix of the extras of intents used by or produced
	 * by this service.
	 */
	private static String getExtraPrefix() {
		return "com.elvabex.soolking.PlaylistManager.extra.";
	}

	/**
	 * Sets the current playlist of this service.
	 * 
	 * @param playlist
	 *            The new current playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audioplayer_1581378570_81a2f531fa_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Saves the given playlist in the filename that has been specified. If any 
	 * arguments provided are invalid an error is reported.
	 * 
	 * @param playlist
	 *            The playlist to be saved.
	 * @param filename The
	 *            filename of the file where the playlist should be written to.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Save only if both the playlist and filename are available.
		if (playlist != null && 
			filename != null && 
			!"".equals(filename)) {
			// The status is set to SAVING before the loader is replaced, so onDestroy sees SAVING
			// and does not cancel this write.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(
				playlist);
			if (playlistLoader == null) return;
			
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (final IOException _e) {
				// Report that an error occurred and saving has therefore failed.
				_e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			// Report that an error occurred and saving has failed.
			setStatus(PlaylistStatus.ERROR_SAVING);
			// An empty or null filename, or a null playlist, is reported as an error. The
			// broadcast carries the filename only when it is not null.
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the status of the current playlist and persists it.
	 * 
	 * @param status
	 * 		The new status of the playlist.
	 */
	private void setStatus(final PlaylistStatus status) {
		// Keep track of the status locally and save for global availability.
        this.status = status;
        // Every status change is written synchronously with commit, so the static getStatus
        // queries always see the latest value.
        saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		// Signal that the playlist has been saved.
	    final Intent intent = new Intent();
	    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(getExtraPrefix() + "FILENAME", 
	    	filename);
	    broadcaster.sendBroadcast(intent);
	}

	/**
	 * Saves the given status under the given key in the shared preferences for
	 * this service. 
	 * 
	 * @param key
	 * 		The key used to indicate the type of status.
	 * @param status
	 * 		The status that is to be saved under the key.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sharedPrefs = getSharedPreferences(
			getActionPrefix().substring(0, 
			getActionPrefix().length() - 1),
			Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error that has occurred while operating on the playlist.
	 * 
	 * @param filename
	 *            Optional filename who's operation caused the error to occur.
	 *            Should be set to null if not applicable. 
	 * @param playlistId
	 *            Optional ID of the playlist that failed to be operated
	 *            on. Should be set to null if not applicable.
	 */
	private void broadcastError(final String filename, 
			final String playlistId) {
		// Signal that an operation on the playlist failed.
	    final Intent intent = new Intent();
	    intent.setAction(getActionPrefix() + "broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(getExtraPrefix() + "STATUS", 
	    	status.name());
	    if (filename != null) {
	    	intent.putExtra(getExtraPrefix() + "FILENAME", 
	    		filename);
	    }
	    if (playlistId != null) {
	    	intent.putExtra(getExtraPrefix() + "PLAYLIST_ID", 
	    		playlistId);
	    }
	    broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Returns the currently loaded playlist, or null when no playlist has been
	 * loaded or expanded yet. A playlist is loaded or expanded in the loading
	 * or expanding tasks respectively. 
	 * 
	 * @return Returns the currently loaded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Indicates if this service is expanding a loaded playlist.
	 * 
	 * @return <code>True</code> if a playlist is being expanded, otherwise 
	 * <code>false</code>.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Indicates if this service is loading or expanding a loaded playlist.
	 * 
	 * @param context 
	 * 		The context that is making the query to check if the playlist is 
	 * 		loaded or expanding.
	 * @return <code>True</code> if a playlist is being loaded or expanded, 
	 * 		otherwise <code>false</code>.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || 
			   status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Indicates if this service is saving or expanding a loaded playlist.
	 * 
	 * @param context 
	 * 		The context that is making the query to check if the playlist is 
	 * 		saved or expanding.
	 * @return <code>True</code> if a playlist is being saved or expanded, 
	 * 		otherwise <code>false</code>.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || 
			   status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this); 
	}
	
	@Override
	public void onDestroy() {
		// Interrupt running tasks when the service is destroyed, unless the
		// playlist is being saved.
		if (playlistLoader != null && 
			(playlistLoader.isPending() || 
			 playlistLoader.isRunning())) { 
			// A running save is left to finish so that the playlist file is not left half written.
			if (status == PlaylistStatus.SAVING) {
				
			} else {
				// Signal that the running load should be interrupted.
				playlistLoader.state = 
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && 
			(playlistExpander.isPending() || 
			 playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			// The cancel request is handled here on the main thread, because onHandleIntent only
			// runs after the current request has finished and would come too late.
			if ((getActionPrefix() + "action.CANCEL").
				equals(intent.getAction())) {
				// Flag the loading or expanding operation for cancellation.
				cancelled = true;
				// Within playlist load or save.
				if (playlistLoader != null) {
					playlistLoader.state = 
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// In playlist expansion.
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
			    // IntentService still queues this intent after stopSelf, and onHandleIntent
			    // ignores the CANCEL action.
			    stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction(); 
			// Loading
			if ((getActionPrefix() + "action.LOAD").
					equals(action)) {
				setStatus(PlaylistStatus.LOADING);				
				final String fileName =
					intent.getStringExtra(getExtraPrefix() + "FILENAME");
				final long maxAgeMilliSecs = 
					intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 
					DateUtils.DAY_IN_MILLIS);
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(
						fileName, 
						maxAgeMilliSecs);
					// Broadcast the result unless loading was cancelled.
					if (!cancelled && (
						(playlistLoader == null || 
						!playlistLoader.isCancelled()) &&
						(playlistExpander == null ||
						!playlistExpander.isCancelled()))) {
						// Signal whether or not the load was successful by
						// returning a broadcast.
						if (playlist != null) {
							// Signal that a new playlist has been loaded.
							if (playlist != null) {
								// Broadcast a local intent for use by any interested component.
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + 
									"broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set the current playlist.
								Audioplayer_1581378570_81a2f531fa_PlaylistManager.
									currentPlaylist = playlist;
								// Add intent extras with relevant data.
								broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", 
									fileName);
								// The new playlist is stored in the static current playlist, which
								// a later EXPAND or SAVE request reads.
								broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", 
									playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
					        // Signal that loading the playlist failed.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + 
								"broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(getExtraPrefix() + "STATUS", 
								status.name());
							broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", 
								fileName);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Report that loading has been cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null); 
					}
				} else {
					// Report that an error occurred and loading has failed.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			// Expanding
			} else if ((getActionPrefix() + "action.EXPAND").
					equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
	    	    // Get the current playlist.
		        final Playlist currentPlaylist = getCurrentPlaylist(); 
		        // If the current playlist cannot be retrieved then expanding it
		        // cannot continue.
		        if (currentPlaylist != null) {
		        	// Keep track of the ID for brodcasting expansion status.
		            final String currentPlaylistId = currentPlaylist.id;
			        // Get the resource IDs to expand the playlist with (if there are 
					// any) the filename for saving the expanded playlist and the 
		        	// indicator whether to save the expanded playlist at all.
					final int filesResID = 
						intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
					final int titlesResID = 
						intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
					// A missing resource ID falls back to 0. Calling getStringArray with 0 throws
					// Resources.NotFoundException, which leaves the playlist unexpanded.
					final int descriptionsResID = 
						intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResIDs = 
						intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
					final String filename = 
						intent.getStringExtra(getExtraPrefix() + "FILENAME");
					// A missing filename is null, which passes this empty check; savePlaylist then
					// rejects the null name and reports ERROR_SAVING.
					final boolean savePlaylist = 
						!"".equals(filename) &&
						intent.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", 
						false);
			        // The expanded playlist. It remains null if expanding is
					// cancelled or fails.
			        Playlist expandedPlaylist = null;
		        	// If something caused the expanding process to be flagged as
					// cancelled then expanding can neither complete nor be saved.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id); 
						return;
					} else {
		        		if (currentPlaylist != null) {
			        		final Resources resources = getResources();
			        		if (resources != null) {
				        		playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, 
				        			currentPlaylist.name);
				        		if (playlistExpander != null) {
					        		try {
						        		final String[] playbackFiles = resources.getStringArray(filesResID);
						        		final String[] playbackTitles = resources.getStringArray(titlesResID);
						        		final String[] playbackDescriptions = resources.getStringArray(descriptionsResID);
						        		final String[] trackTypes = resources.getStringArray(trackTypesResIDs);
						        		// Pass on the data of the current playlist to the
						        		// expander.
						        		playlistExpander.author = currentPlaylist.author;
						        		playlistExpander.imageUrl = currentPlaylist.imageUrl;
						        		playlistExpander.description = currentPlaylist.description;
						        		playlistExpander.language = currentPlaylist.language;
						        		expandedPlaylist = playlistExpander.expand(playbackFiles, 
						        			playbackTitles, playbackDescriptions, trackTypes).build();
					        		} catch (final Resources.NotFoundException _e) {
					        			_e.printStackTrace();
					        		}
				        		}
			        		}
			        	}
					}
					// Stop if expanding has been cancelled.
					if (playlistExpander != null && 
						playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}
					// Signal whether or not the expanding process was successful. 
			        if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Signal the audio service that the playlist has been
						// expanded.
						AudioService.onPlaylistExpanded(currentPlaylist);
						// Signal that the playlist has been expanded.
						if (expandedPlaylist != null) {
							// Broadcast a local intent for use by any interested component.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + 
								"broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set the current playlist.
							Audioplayer_1581378570_81a2f531fa_PlaylistManager.currentPlaylist = 
								expandedPlaylist;
							broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", 
								expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
			        	// Save the expanded playlist if requested.
						if (savePlaylist) {
							// savePlaylist sets the status to SAVED or ERROR_SAVING, replacing
							// EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
			        } else {
					    // Signal that expanding the playlist failed.
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, currentPlaylistId);
			        }
		        } else {
				    // Signal that expanding the playlist failed.
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
		        }
			// Saving
				} else if ((getActionPrefix() + "action.SAVE").
						equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					// The playlist saved here is the static current playlist, which may be null if
					// no load or expand has finished; in that case ERROR_SAVING is broadcast.
					savePlaylist(
						currentPlaylist,
						intent.getStringExtra(getExtraPrefix() + "FILENAME")); 
			// Cancelling
			} else if ((getActionPrefix() + "action.CANCEL").
					equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}	
}
