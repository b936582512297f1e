package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio531033_PlaylistManager extends IntentService {

    // Constants
    private static final String ACTION_LOAD =
            "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.Audio531033.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.Audio531033.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.Audio531033.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.Audio531033.PlaylistManager.action.CANCEL";
    private static final String EXTRA_PREFIX =
            "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra";
	private static final String PREFS_NAME =
			"com.Valremex.Sounds.Notification.Effects.Music.Ringtones.Audio531033.PlaylistManager";
	public static String getPrefsName() {
		// The name of the preferences this class reads and writes.
		return PREFS_NAME;
	}
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private static final String FULLY_QUALIFIED_BROADCAST_PREFIX = "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.Audio531033.PlaylistManager.broadcast.";
    private static final String PLAYLIST_LOADED_ACTION = FULLY_QUALIFIED_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = FULLY_QUALIFIED_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = FULLY_QUALIFIED_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_ACTION = FULLY_QUALIFIED_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ERROR_ACTION = FULLY_QUALIFIED_BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * 1000*60*60*24 = 86,400,000, which fits in an int before it is widened to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24;  // 24 hours in milliseconds

    // State variables
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;         // Status, accessed by UI and updated by this Service
    private volatile Playlist.PlaylistLoader loader;                         // Loader object which does the actual parsing
    /**
     * This is static so it outlives each Service instance. The UI reads and replaces it through
     * the static accessors.
     */
    private static Playlist currentPlaylist;                                 // Currently loaded playlist
	private volatile Playlist.PlaylistExpander expander;                     // Expander object which does the actual expanding
	private LocalBroadcastManager broadcaster;                               // Used to broadcast state changes to all interested parties
	private volatile boolean cancelled;                                      // Cancellation flag is set when a cancel request arrives

	// IntentService needs a constructor without arguments
    public Audio531033_PlaylistManager() {
        super("Audio531033_PlaylistManager");
    }

    // Convenience method for UI to construct intent to launch this service to load a playlist
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio531033_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0 disables the age check
		return intent;
    }

	// Service intent handler
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents without this extra get the 24-hour limit. createLoadIntent always sends
				// 0, which turns the check off.
				final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				handleActionLoad(filename, maxAgeMilliSeconds);
			} else if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// A missing extra gives 0, which handleActionExpand passes straight to
					// getStringArray. Each id must name a string-array resource.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expanding needs a filename other than "".
					final boolean saveAfterExpanding = (! "".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				    handleActionExpand(filesResId, titlesResId, descriptionsResId, trackTypesResId, filename, saveAfterExpanding);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves the shared playlist. If nothing is loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
		    } else if (ACTION_CANCEL.equals(action)) {
			    // Cancel requests are handled in onStartCommand() instead
			}
		}
	}

	// Service onStartCommand() -- intercepts cancel requests before they are queued
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService runs queued intents one at a time on its worker thread, so a queued
			// cancel would only run after the current load or expand had finished. Handling it
			// here, on the main thread, lets it set the volatile flags while that work is still
			// running.
			if (ACTION_CANCEL.equals(action)) {
				handleActionCancel();
			}
		}
		// The cancel intent is still queued by the superclass. onHandleIntent later sees
		// ACTION_CANCEL and does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

    // Create or restart the Service -- set up broadcasting
    @Override
    public void onCreate () {
        super.onCreate();
	    broadcaster = LocalBroadcastManager.getInstance(this);
	}

	// Destroy the Service -- send cancellation message to loader and/or expander if applicable
	@Override
	public void onDestroy () {
		// Ask any active objects to stop
		if (status != PlaylistStatus.SAVING) {   // We want to finish saving, so leave that on
			// The loader is left running while SAVING so a save in progress can finish. The
			// expander below is cancelled whatever the status.
			if ((loader != null) &&
					((loader.state == Playlist.PlaylistLoader.LoaderState.PENDING) || (loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING))) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) ||
 				(expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
			expander.cancel();
		}
	    super.onDestroy();
	}


    // Handle ACTION_LOAD: load the playlist and broadcast the result
	private void handleActionLoad(final String filename, final long maxAgeMilliSeconds) {

		if ((filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			// setStatus must come before broadcastError, because broadcastError reads the status
			// field into its intent.
			broadcastError(filename, null);
			return;
		}

		// Load the file
		Playlist playlist = loadPlaylistFile(filename, maxAgeMilliSeconds);

		// Report the result unless loading or expanding was cancelled
		if (! cancelled &&
				((loader == null) || !loader.isCancelled()) &&
				((expander == null) || !expander.isCancelled())) {

            // The returned object is the playlist
			if (playlist != null) {   // Never true if STALE

		        // Broadcast that the playlist was loaded, for any intents to pick it up
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_LOADED_ACTION);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared playlist is replaced only after a load that succeeded and was not
				// cancelled.
				currentPlaylist = playlist;
				intent.putExtra(EXTRA_FILENAME, filename);
				intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
				broadcaster.sendBroadcast(intent);
			} else {
				// Failed to load: broadcast that the playlist was not loaded, for any intents to pick it up
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// This carries whatever status loadPlaylistFile last set, such as STALE, NOT_FOUND
				// or ERROR_LOADING.
				intent.putExtra(EXTRA_STATUS, status.name());
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
			}
		} else {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		}
	}


	// Handle ACTION_EXPAND: expand the current playlist with the given resources,
	//  notify the AudioService and broadcast the result.
	private void handleActionExpand(final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId,
									final String filename, final boolean saveAfterExpanding) {
		// Get the current loaded playlist
		Playlist playlist;
		if (currentPlaylist == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		} else {
			playlist = currentPlaylist;
        }
		final String playlistId = playlist.playlistId;

		// Decide whether or not to save the playlist after expanding
		boolean shouldSave = ! "".equals(filename) && saveAfterExpanding;

		// Start with a null result
		Playlist expandedPlaylist = null;

		// Create the expander and wait for its result
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
			expandedPlaylist = null;
        } else if (playlist != null) {

			final Resources res = getResources();
			if (res != null) {
				expander = new Playlist.PlaylistExpander(
									playlist.playlistId,
										playlist.name);
				if (expander != null) {
 					// Load the text arrays for the files, titles, descriptions and track types
					final String[] filesArr = res.getStringArray(filesResId);
					final String[] titlesArr = res.getStringArray(titlesResId);
					final String[] descriptionsArr = res.getStringArray(descriptionsResId);
					final String[] trackTypesArr = res.getStringArray(trackTypesResId);

					// Copy the playlist-wide details to the expander
					expander.title = playlist.title;
					expander.author = playlist.author;
					expander.description = playlist.description;
					expander.version = playlist.version;

					// Send the details to the expander and wait until it's finished
					expandedPlaylist = expander.expand(filesArr, titlesArr, descriptionsArr, trackTypesArr)
							.toPlaylist();
				}
            }
		}

		// If cancelled, report that instead of the result
        if ((expander != null) && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
			return;
		}
        if (expandedPlaylist != null) {
	        setStatus(PlaylistStatus.EXPANDED);
	        AudioService.onPlaylistExpanded(expandedPlaylist);

			// Broadcast that the playlist-expanding has finished, for any intents to pick it up
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// After this, a later ACTION_SAVE writes the expanded playlist.
			currentPlaylist = expandedPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
			broadcaster.sendBroadcast(intent);
			if (shouldSave) {
				savePlaylist(expandedPlaylist, filename);
			}
		} else {
			// Failed to expand
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
    }


	// Handle ACTION_CANCEL by telling any active objects to stop, then stop the Service
	private void handleActionCancel() {
		// This flag is only ever set to true, so once a cancel arrives every later load or expand
		// handled by this Service instance reports as cancelled.
		cancelled = true;  // Checked after loading/expanding to send CANCELLED_LOADING/EXPANDING
		if (loader != null) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			expander.cancel();
		}
		// Stopping the Service leads to onDestroy, which asks the loader and expander to stop
		// again.
		stopSelf();
	}

	// Load the playlist from the given file
	private Playlist loadPlaylistFile(final String filename, final long maxAgeMilliSeconds) {
		Playlist playlistObj = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// The time is taken before loading, so the time spent loading is not counted in the
			// playlist's age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled()) {  // Cancelled
				// Nothing to do: the caller reports the outcome
			} else if (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
				// Nothing to do: the caller reports the outcome
			} else {

				// Check currency
				final long age = now - loader.timestamp;
				// A max age of 0 or less skips the check. A negative age (a timestamp in the
				// future) counts as stale. With the 24-hour default, a file stamped 25 hours ago
				// has an age of 90,000,000 ms, which exceeds 86,400,000, so it is STALE and null
				// is returned.
				if ((maxAgeMilliSeconds > 0) && ((age < 0) || (age > maxAgeMilliSeconds))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// A Playlist is built only on the fresh path. Cancelled, failed, stale and
					// missing files all return null.
					playlistObj = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlistObj);
				}
			}

		} catch (FileNotFoundException e) {
			// Set a flag, which will provoke an official broadcast to the activity
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {
			e.printStackTrace();

			// Set a flag, which will provoke an official broadcast to the activity
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlistObj;
	}

	// Save the playlist to the given file
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field, so onDestroy and cancel requests now act on the saving
		// loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			// Send notification to the UI
			broadcastPlaylistSaved(filename);

		} catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// The status is also written to preferences so the static
		// isExpanding/isLoadingOrExpanding/isSavingOrExpanding checks can read it from other
		// components.
		saveStatusPref(STATUS_KEY, status);
	}

	private void saveStatusPref(final String key, PlaylistStatus value) {
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings == null) {
			return;
		}
		final SharedPreferences.Editor editor = settings.edit();
		if (editor != null) {
			editor.putString(key, value.name());
			// commit() writes synchronously, so a reader checking right afterwards sees the new
			// status.
			editor.commit();
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static PlaylistStatus readSavedStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((settings != null) && settings.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException unless the stored string is the exact name
			// of a PlaylistStatus constant.
			status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = readSavedStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readSavedStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readSavedStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
}
