/*
 * Loads, expands and saves playlists on a background worker thread, reporting each outcome to the
 * app through local broadcasts. Callers send intents with ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE
 * or ACTION_CANCEL. onHandleIntent runs the first three one at a time, while onStartCommand acts
 * on a cancel at once by flagging the active loader and expander. The last loaded or expanded
 * playlist lives in a static field that expand and save read. Each setStatus call also stores the
 * status in private shared preferences, so other components can poll it through the static
 * getStatus helpers.
 */
package com.selratia.abdellah_mani3;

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

public class Audio556419_PlaylistManager extends IntentService {

	private static final String
	ACTION_BASE = "com.example.audioapp.Audio556419.PlaylistManager.";
	
	/**
	 * Lets callers build or match action strings without repeating the prefix.
	 */
	public static final String getActionPrefix() { return ACTION_BASE; }

	public static final String ACTION_LOAD = 
		ACTION_BASE + "action.LOAD",
		ACTION_CANCEL = 
			ACTION_BASE + "action.CANCEL",
			ACTION_EXPAND = 
				ACTION_BASE + "action.EXPAND",
				ACTION_SAVE = 		
					ACTION_BASE + "action.SAVE";	

	public static final String EXTRA_BASE = 
		"com.example.audioapp.PlaylistManager.extra.";
	
	public static final String 
	EXTRA_FILENAME = EXTRA_BASE + "FILENAME",
	EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS",
	EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID",
	EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID",
	EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID",
	EXTRA_TRACK_TYPES_RES_ID= EXTRA_BASE + "TRACK_TYPES_RES_ID",
	EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING",
	EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID",
	EXTRA_STATUS = EXTRA_BASE + "STATUS";
	
	public static final String BROADCAST_BASE =
		"com.example.audioapp.Audio556419.PlaylistManager.broadcast.";
	
	public static final String
	BROADCAST_ERROR = BROADCAST_BASE + "ERROR",
	BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED",
	BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED",
	BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED",
	BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	
	/**
	 * Static so it outlives any single service instance; a successful load or expand replaces it,
	 * and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	
	/**
	 * Set only by a cancel intent and never cleared, so it holds for the rest of this instance's
	 * queued work.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Mirrors the last value passed to setStatus; broadcasts send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private	LocalBroadcastManager broadcastManager;
	
	public Audio556419_PlaylistManager() { super("Audio556419_PlaylistManager"); }
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A load still in progress is stopped by marking it CANCELLED, but not while saving, so a
		// save under way is not marked cancelled by shutdown.
		if(status != PlaylistStatus.SAVING && playlistFile != null && 
				 (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if(intent != null) {			
			String action = intent.getAction();
			// Cancel is handled here because onHandleIntent would only reach this intent after the
			// current job finished; the intent is still queued by super, where its branch does
			// nothing.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if(playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when no max age is given; createLoadIntent passes 0, which
				// turns off the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);
				// A missing or empty name fails before any file access, and the error broadcast
				// carries ERROR_LOADING.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist p = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the result, so a playlist that finished loading
				// after a cancel arrived is dropped instead of broadcast.
				if(cancelled || playlistFile != null && playlistFile.isCancelled() ||
						playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(p != null) {
					if(p != null) {
						Intent callbackIntent = new Intent();
						callbackIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = p;
						callbackIntent.putExtra(EXTRA_FILENAME, filename);
						callbackIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(callbackIntent);
					}					
				}
				else {
					// The playlist was not returned; EXTRA_STATUS tells receivers why, for example
					// STALE, NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
					Intent callbackIntent = new Intent();
					callbackIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
					callbackIntent.putExtra(EXTRA_STATUS, status.name());
					callbackIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(callbackIntent);
				}
				
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				// Expanding builds on an earlier successful load or expand.
				if(currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String pId = currentPlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = 
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = 
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a non-empty name; a null name passes this test,
				// but savePlaylist then rejects it and reports ERROR_SAVING.
				final boolean save = !"".equals(filename) && 
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if(currentPlaylist != null) {
					Resources r = getResources();
					if(r != null) {
						// The expander takes the id and name here and the metadata below from the
						// current playlist, then adds tracks from the four resource string arrays.
						playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if(playlistExpander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							playlistExpander.author = currentPlaylist.author;
							playlistExpander.imageUrl = currentPlaylist.imageUrl;
							playlistExpander.description = currentPlaylist.description;
							playlistExpander.homepage = currentPlaylist.homepage;
							p = playlistExpander.addTracks(
									files, titles, descriptions, trackTypes
									).build();
						}
					}
				}
				// A cancel sent through onStartCommand while tracks were being added shows up
				// here.
				if(playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pId);
				} 
				else if(p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Called with the expanded playlist; currentPlaylist is only replaced below.
					AudioService.onPlaylistExpanded(p);
					if(p != null) {
						Intent callbackIntent = new Intent();
						callbackIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = p;						
						callbackIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(callbackIntent);
					}
					
					// Saving runs after the expanded broadcast, so receivers see the expansion
					// first; savePlaylist then sets its own statuses and broadcasts.
					if(save) {
						savePlaylist(p, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, pId);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or an empty name ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action)) {

			}
		}
	}
	
	/**
	 * Returns the playlist only when the file loads and is fresh enough, otherwise null with a
	 * status saying why. playlistFile is assigned before loading so a cancel can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
	{
		Playlist ret = null;
		playlistFile = new Playlist.PlaylistFile();
		if(playlistFile != null) 
		{
			try {
				// Taken before the read, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if(playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if(playlistFile.isCancelled() || playlistFile.hasFailed()) return null;
				long age = now - playlistFile.timestamp;
				// With the one-day default of 86400000 and a file two days old, age is 172800000,
				// which is larger, so the status becomes STALE and null is returned. A negative
				// age (a timestamp in the future) is also stale. A max age of 0 or less skips the
				// check.
				if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
				} 
				else 
				{
					ret = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(ret);
				}
			}
			catch(FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * Success returns early after the SAVED broadcast. Every other path, whether null playlist,
	 * missing name or IOException, falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		
		if(p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistFile means onDestroy sees this saver; the SAVING status keeps it
			// from being marked cancelled there.
			playlistFile = new Playlist.PlaylistFile(p);
			if(playlistFile == null) 
				return;
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent callbackIntent = new Intent();
				callbackIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
				callbackIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(callbackIntent);
				return;
			} catch(IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The status is also persisted under "STATUS" with commit, which writes synchronously, so
	 * getStatus in another component sees it once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sPrefs = getSharedPreferences(
				"com.example.audioapp.Audio556419.PlaylistManager",
				MODE_PRIVATE);
		if(sPrefs == null) return;
		SharedPreferences.Editor editor = sPrefs.edit();
		if(editor == null) return;
		editor.putString("STATUS", status.name());
		editor.commit();
	}
	
	/**
	 * Reads the persisted status, or UNKNOWN when none has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences sPrefs = context.getSharedPreferences(
				"com.example.audioapp.Audio556419.PlaylistManager",			
				MODE_PRIVATE);
		if(sPrefs != null && sPrefs.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(sPrefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = 
			getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = 
			getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Max age 0 makes the load accept the file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, 
				context, Audio556419_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * EXTRA_STATUS takes the field's value at send time, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
}
