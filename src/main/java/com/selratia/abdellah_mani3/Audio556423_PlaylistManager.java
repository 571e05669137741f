/*
 * Loads, expands and saves playlists on the service's worker thread, and reports each outcome
 * through local broadcasts. The intent's action picks a branch of onHandleIntent. Loading reads a
 * file through Playlist.PlaylistFile. Expanding builds a new playlist from string-array resources
 * through Playlist.PlaylistExpander. Saving writes a playlist back to a file. A static
 * currentPlaylist is shared by all instances: successful loads and expansions replace it, and
 * expand and save read it. Every status change is written to shared preferences so the static
 * helpers can query progress, and a cancel intent is caught in onStartCommand to flag whatever
 * loader or expander is in flight.
 */
package com.selratia.abdellah_mani3;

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
 * Background service class for managing playlists.
 */
public class Audio556423_PlaylistManager extends IntentService {
	/**
	 * Besides building the action and broadcast names, this prefix gives the shared preferences
	 * file its name and is exposed through getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.example.radioapp.Audio556423.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX = "com.example.radioapp.PlaylistManager.extra.";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * The preferences file name is ACTION_PREFIX with its trailing dot removed.
	 */
	private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
	private static final String STATUS_PREF = "STATUS";
	
	// Default maximum age of a loaded playlist file: one day
	private static final long DFLT_MAX_AGE_MILLISECS = 86400000L;
	
	// Current active playlist to associate with based command
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * One field serves both loading and saving, so onDestroy uses status to tell which job the
     * loader belongs to.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a cancel intent and read by the worker thread during load and
	 * expand.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Sets a playlist as the current playlist.
	 * 
	 * @param pl New current playlist.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		// The assignment is static, so every service instance and caller sees the new playlist.
		currentPlaylist = pl;
	}
	
	/**
	 * Convenience getter for currentPlaylist field
	 * 
	 * @return The current playlist from the static variable
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	public Audio556423_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super("Audio556423_PlaylistManager");
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast method uses broadcaster, and onCreate runs before any intent is handled,
    	// so it is always set by then.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A loader that is saving is left alone, so a save in progress is not marked cancelled
    	// when the service stops.
    	if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    	}
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
    	// the running loader or expander at once instead of waiting behind it. The cancel intent
    	// is still passed to super, which queues it, and onHandleIntent later ignores it because
    	// no branch matches.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (loader != null) {
    			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    		}
    		if (expander != null) {
    			expander.cancel();
    		}
    		this.stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		// Null intents are ignored.
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent.
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DFLT_MAX_AGE_MILLISECS);

			// A missing or empty filename ends the load with ERROR_LOADING. broadcastError leaves
			// out a null filename but passes an empty one through.
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING); // Invalid filename
				broadcastError(filename, null);
				return;
			}
			
			/* Reads the playlist file and loads it into common 
			 * place so other components can access it.
			 */
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			
			// The loaded path runs only when no cancel flag is seen. broadcastPlaylistLoaded then
			// sends LOADED for a non-null playlist, or NOT_LOADED when loadPlaylist returned null
			// because the file was stale, missing or failed.
			if (!cancelled  
					&& (loader == null || !loader.isCancelled())
					&& (expander == null || !expander.isCancelled())) {
				
				broadcastPlaylistLoaded(filename, playlist);
				
			} else {
				// Replaces whatever status loadPlaylist recorded.
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			
			return;
		} else if (ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			// Takes a local copy of the static field so that a concurrent replacement cannot
			// change the parent partway through this run.
			final Playlist parentPlaylist = currentPlaylist;
			
			if (parentPlaylist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING); // No playlist to expand
				broadcastError(null, null);
				return;
			}
			
			Playlist playlist = null;
			final String currPlId = parentPlaylist.id;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME); 
			// A null filename passes this test. With the flag set, savePlaylist then rejects the
			// null and reports ERROR_SAVING, after the expansion itself has succeeded.
			final boolean saveAfterExpanding = (!"".equals(filename) && intent
					.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			// Handles a cancel that arrived before the expander was created.
			if (cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, parentPlaylist.id);
				return;
			} else {
				if (parentPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field so that onStartCommand or onDestroy can cancel it
						// while it builds. The parent's metadata is copied onto it below.
						expander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.author = parentPlaylist.author;
							expander.genre = parentPlaylist.genre;
							expander.album = parentPlaylist.album;
							expander.year = parentPlaylist.year;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			// A cancel during the build wins over a playlist that was built anyway.
			if (expander != null && expander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currPlId);
				return;
			}
			if (playlist != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				// The audio service and the broadcast both get the expanded playlist.
				AudioService.onPlaylistExpanded(playlist); // Notify the audio service
				broadcastPlaylistExpanded(playlist);
	
				// Decide if we also need to save after expanding
				if (saveAfterExpanding) {
					// savePlaylist moves status to SAVING and then SAVED or ERROR_SAVING, so the
					// last recorded status is the save result, not EXPANDED.
					savePlaylist(playlist, filename);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currPlId);
			}
			return;
		} else if (ACTION_SAVE.equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current. If it is null, savePlaylist reports
			// ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
			return;
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // A fresh loader for each load means a cancel reaches only the latest one.
        loader = new Playlist.PlaylistFile();
        Playlist playlist = null;

		if (loader != null) {
	
			try {
				// The time is taken before the read, so age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMilliSecs = now - loader.timestamp; 
					// A max age of zero or less turns the check off, and a timestamp in the future
					// counts as stale. Example: max 86400000 and a file written two days ago gives
					// an age of 172800000, which is above the max, so the status becomes STALE and
					// null is returned.
					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						
						// Data is stale
						setStatus(PlaylistStatus.STALE);
						
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					// Reached only on failure. A loader that was cancelled without failing leaves
					// status at LOADING, and onHandleIntent then replaces it.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Any failed precondition falls through to the ERROR_SAVING tail.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set again here because the expand path calls this method directly, and onDestroy
			// relies on SAVING to spare the save loader.
			this.setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning skips the error tail below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		
		// Save error
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}
	
	private void broadcastPlaylistLoaded(String playlistFilename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced before sending, so a receiver that calls
			// getCurrentPlaylist sees the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		} else {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status name, such as STALE, NOT_FOUND or ERROR_LOADING, tells receivers why
			// nothing was loaded.
			intent.putExtra(EXTRA_STATUS, this.status.name());
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
			broadcaster.sendBroadcast(intent);
		}		
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		// A null playlist sends nothing.
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}		
	}
	
	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so each caller sets the status before broadcasting an
		// error.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (playlistFilename != null)
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so the stored status is in place before any later broadcast
		// and receivers that call getStatus see it.
		SharedPreferences sharedPref = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor prefsEditor = sharedPref.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_PREF, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Reads the most recent status from shared preferences.
	 * 
	 * @param context App context for shared preferences
	 * @return Most recent status for this service class
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		// If the key is absent, the status stays UNKNOWN.
		if (sharedPref != null && sharedPref.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(sharedPref.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Determines if PlaylistManager is currently expanding a playlist file.
	 * 
	 * @param context App context for shared preferences
	 * @return true = currently expanding, false = otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the last recorded status, not whether a service instance is alive.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determines if PlaylistManager is currently loading or expanding a playlist file.
	 * 
	 * @param context App context for shared preferences
	 * @return true = currently loading or expanding, false = otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determines if PlaylistManager is currently saving or expanding a playlist file.
	 * 
	 * @param context App context for shared preferences
	 * @return true = currently saving or expanding, false = otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Creates the load intent for PlaylistManager
	 * 
	 * @param context App context
	 * @param filename
	 * @return Load intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The intent names this class explicitly, so it starts this service directly.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio556423_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero fails the maxAgeMilliSecs > 0 test in loadPlaylist, so the stale check is skipped.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Load regardless of the file's age
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
