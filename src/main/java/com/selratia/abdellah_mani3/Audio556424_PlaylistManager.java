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

/**
 * <p>This class handles loading, saving, and expanding of playlists.
 * Operations are offloaded onto a service so they run off the UI thread.</p>
 * <p>Note that "expand" means filling in a loaded playlist with the file names, titles,
 * descriptions and track types given by string array resources.</p>
 * <p>All requests are specified via Intents, but results
 * are returned via local broadcast Intents so a (UI) client can react to such results. Note that this
 * service does NOT return results via a Binder object or a Messenger.</p>
 * <p>PLEASE NOTE when requesting an expansion, the request may specify whether
 * the expanded playlist is to be saved right away, or later.</p>
 */
@SuppressWarnings("boxing")
public class Audio556424_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread but read by onDestroy and broadcastError, so volatile keeps
	 * each thread's view current. SAVING here keeps onDestroy from cancelling a write in progress.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on the main thread, then checked on the worker thread after a load or
	 * expansion ends. Once set it is never cleared for the life of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on every load and save, so cancelling only reaches the latest read or write.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	// The most recently loaded or expanded playlist, shared by reference with other classes.
	private static Playlist currentPlaylist = null;

	/**
	 * A plain static with no locking. The worker thread also assigns currentPlaylist directly on
	 * load and expansion.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates a new instance.
	 */
	public Audio556424_PlaylistManager() {
		super(Audio556424_PlaylistManager.class.getSimpleName());
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A pending or running save is left to finish. Otherwise stopping the service part-way
		// through would cut the file off mid-write.
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
				(playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// ACTION_CANCEL has to be handled here rather than in onHandleIntent. The worker thread
		// handles intents one at a time, so a cancel queued behind a long load would arrive only
		// after that load was done.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The cancel intent is still passed to super, so it is queued. onHandleIntent does
				// nothing with it when it arrives.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 86,400,000 ms (one day) applies only when the extra is absent.
			// createLoadIntent always sends 0, which turns the age check off.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// An empty or missing filename sends BROADCAST_ERROR with status ERROR_LOADING.
			// BROADCAST_PLAYLIST_NOT_LOADED is not sent in that case.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist pl = loadPlaylist(filename, maxAgeMillis);
				// Checked after the load returns, so a cancel always wins even if the file was
				// read completely. The result is then thrown away and currentPlaylist stays as it
				// was.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (pl != null) {
					if (pl != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on a successful, fresh load. A stale or
						// missing file leaves the previous playlist in place.
						currentPlaylist = pl;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// EXTRA_STATUS carries the reason set inside loadPlaylist: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist parentPlaylist = currentPlaylist;
			if (parentPlaylist != null) {
				Playlist eplaylist;
				String playlistId = parentPlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename gets past the empty-string check here, but savePlaylist rejects
				// it and reports ERROR_SAVING.
				final boolean save = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, parentPlaylist.id);
					eplaylist = null;
					return;
				} else if (parentPlaylist != null) {
					final Resources res = getResources();
					if (res == null) {
						eplaylist = null;
					} else {
						// Each expansion uses a new expander, so onDestroy and cancel act only on
						// the latest one.
						playlistExpander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.name);
						if (playlistExpander != null) {
							// An extra that is missing defaults to resource id 0. getStringArray
							// throws Resources.NotFoundException for an unknown id, so all four
							// ids must be supplied.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							playlistExpander.version = parentPlaylist.version;
							playlistExpander.language = parentPlaylist.language;
							playlistExpander.description = parentPlaylist.description;
							playlistExpander.category = parentPlaylist.category;
							eplaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						} else {
							eplaylist = null;
						}
					}
				} else {
					eplaylist = null;
				}
				// Cancellation is tested before the result. An expansion that was cancelled
				// reports CANCELLED_EXPANDING even if it returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (eplaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(eplaylist);
					if (eplaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces currentPlaylist before any save. An
						// ACTION_SAVE that comes later will therefore write the expanded version.
						currentPlaylist = eplaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, eplaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (save) {
						savePlaylist(eplaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Already handled in onStartCommand()
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		this.playlistFile = new Playlist.PlaylistFile();
		final Playlist.PlaylistFile playlistFile = this.playlistFile;
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancel returns null without changing the status and a failure sets
				// ERROR_LOADING. onHandleIntent then reports either a cancel or NOT_LOADED.
				if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) return null;
				long age = now - playlistFile.timestamp;
				// A negative age means the file's timestamp is in the future, and it is treated as
				// stale. Example: with a one-day limit, a file written 25 hours ago has an age of
				// 90,000,000 ms, which is over 86,400,000, so it is STALE.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					pl = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(pl);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Every path that does not succeed ends in ERROR_SAVING plus BROADCAST_ERROR. This includes a
	 * null playlist or filename and an IOException.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistFile(pl);
			final Playlist.PlaylistFile playlistFile = this.playlistFile;
			if (playlistFile == null) return;
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Status is written to SharedPreferences so that other components can read it through
	 * getStatus. commit() writes synchronously, which is acceptable here because this runs on the
	 * worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if nothing has been stored. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus current = getStatus(c);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus current = getStatus(c);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets max age to 0, so a playlist loaded through this intent is never rejected as stale.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, c,
				Audio556424_PlaylistManager.class)
				.putExtra(Audio556424_PlaylistManager.EXTRA_FILENAME, filename)
				.putExtra(Audio556424_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The status attached is whatever is current when this is called. Callers must therefore call
	 * setStatus first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static public String getActionPrefix(){
		return "com.example.player.Audio556424.PlaylistManager.";
	}

	/**
	 * Loads a playlist from a given file.
	 */
	public static final String ACTION_LOAD =
			getActionPrefix() + "action.LOAD";

	/**
	 * Cancels whatever operation (load, expand, or save) is currently in progress.
	 */
	public static final String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL";

	/**
	 * Expands a previously-loaded playlist.
	 */
	public static final String ACTION_EXPAND =
			getActionPrefix() + "action.EXPAND";

	/**
	 * Saves a previously-loaded/-expanded playlist.
	 */
	public static final String ACTION_SAVE =
			getActionPrefix() + "action.SAVE";

	/**
	 * Filename/path (as a string), used as the property of an Intent using ACTION_LOAD,
	 * ACTION_EXPAND, or ACTION_SAVE.
	 */
	public static final String EXTRA_FILENAME =
			"com.example.player.PlaylistManager.extra.FILENAME";

	/**
	 * Maximum age difference, in milliseconds, between the timestamp of a given playlist file
	 * and the current system time. If the difference is > this value, then the playlist
	 * file is considered stale. Used as the property of an Intent using ACTION_LOAD.
	 * Optional. Set to zero or a negative value to specify "no checks".
	 * Default is 1 day (86,400,000 ms = 24 * 60 * 60 * 1000).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Resource ID (as an int) of an array of file paths, used as the property of an
	 * Intent using ACTION_EXPAND.
	 */
	public static final String EXTRA_FILES_RES_ID =
			"com.example.player.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Resource ID (as an int) of an array of titles, used as the property of an
	 * Intent using ACTION_EXPAND.
	 */
	public static final String EXTRA_TITLES_RES_ID =
			"com.example.player.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Resource ID (as an int) of an array of descriptions, used as the property of an
	 * Intent using ACTION_EXPAND.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Resource ID (as an int) of an array of track types, used as the property of an
	 * Intent using ACTION_EXPAND.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Boolean flag, used as the property of an Intent using ACTION_EXPAND.
	 * Determines whether the expanded playlist is to be saved right away or not.
	 * A value of "false" means the playlist would NOT be saved.
	 * Optional. Default is "false".
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Indicates whether a playlist was loaded successfully, used as the property of
	 * an Intent broadcast when a playlist is loaded from a local file.
	 * Can be used to update the UI.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Indicates whether a playlist was expanded successfully, used as the property of
	 * an Intent broadcast when a playlist is expanded.
	 * Can be used to update the UI. Has a property called EXTRA_PLAYLIST_ID.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Indicates whether a playlist was saved  successfully, used as the property of
	 * an Intent broadcast when a playlist is saved to a local file.
	 * Can be used to update the UI.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Indicates whether a playlist was NOT loaded successfully (for example because it does not exist,
	 * or is stale), used as the property of an Intent broadcast when a playlist could not be loaded
	 * from a local file. Can be used to update the UI to indicate a valid playlist is required. Has
	 * a property called EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Indicates any of the playlist operations could not be completed successfully
	 * (loading, expanding, saving), used as the property of an Intent broadcast.
	 * Can be used to update the UI (eg, to inform the user). Has
	 * a property called EXTRA_STATUS.
	 */
	public static final String BROADCAST_ERROR =
			getActionPrefix() + "broadcast.ERROR";

	/**
	 * a string, serialized from an instance of PlaylistStatus, used as the property of an
	 * Intent broadcast that indicates the "reason" why an event was emitted.
	 */
	public static final String EXTRA_STATUS =
			"com.example.player.PlaylistManager.extra.STATUS";

	/**
	 * ID of a playlist (as a string), used as the property of an Intent broadcast
	 * that indicates the ID of the playlist that was relevant to an event.
	 */
	public static final String EXTRA_PLAYLIST_ID =
			"com.example.player.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PREF_FILE =
			"com.example.player.Audio556424.PlaylistManager";
	private static final String PREF_STATUS =
			"STATUS";
}
