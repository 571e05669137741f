/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step first records a status name in private
 * shared preferences, so other components can poll the current phase through getStatus and the is…
 * helpers without binding to the service. Load reads a PlaylistFile and rejects it when it is
 * older than a maximum age. Expand builds a new playlist from the static current one plus four
 * string-array resources, and save writes the current playlist. A CANCEL intent is caught on the
 * main thread in onStartCommand and flags the running loader or expander, so the worker then
 * reports a cancelled status.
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

import com.selratia.abdellah_mani3.Playlist.PlaylistExpander;
import com.selratia.abdellah_mani3.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio556426_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.selratia.abdellah_mani3.Audio556426.PlaylistManager";
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set to true only by a CANCEL intent on the main thread; the worker reads it after a load and
	 * before an expansion.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander playlistExpander;

	/**
	 * Static, so it outlives each service instance; the load and expand broadcasts set it, and
	 * EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio556426_PlaylistManager() {
		super("Audio556426_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, so a save in progress is not flagged as cancelled
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
			playlistFile.state = PlaylistFile.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL can
			// reach a job the worker is already running; queued intents would only be handled
			// after that job ends.
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = PlaylistFile.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent the limit is one day; createLoadIntent passes 0, which
				// turns the staleness check off.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked after loading returns and takes precedence, even
					// when a playlist was read.
					if (cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					}
					else {
						// The status extra holds whatever loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
						// loaded.
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (EXPAND.equals(action)) {
				boolean saveAfterExpanding = false;
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// Kept before expansion so that error broadcasts name the playlist the request
					// started from.
					final String originalPlaylistId = playlist.id;
					// Callers must supply all four ids: a missing extra leaves 0, which is not a
					// valid resource id for getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test, so the save flag is read;
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist expandedPlaylist;
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.metadata = playlist.metadata;
								playlistExpander.settings = playlist.settings;
								playlistExpander.options = playlist.options;
								playlistExpander.extras = playlist.extras;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
							else
								expandedPlaylist = null;
						}
						else
							expandedPlaylist = null;
					}
					else
						expandedPlaylist = null;
					// A cancelled expander wins over a built result, so the expanded playlist is
					// then dropped.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service, listeners and currentPlaylist all get the expanded one.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						// The save reuses the request's filename, and its SAVING then SAVED or
						// ERROR_SAVING status replaces EXPANDED.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist or an empty filename, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		long ageMilliseconds = 0;
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// The clock is read before loading, so the age is measured from when the request
				// began.
				long currentTimeMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled but not failed load leaves the status at LOADING and returns null;
				// the caller turns that into CANCELLED_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					ageMilliseconds = currentTimeMillis - playlistFile.timestamp;
					// Example: with a one-day limit of 86,400,000 ms and a file stamped 25 hours
					// ago, the age is 90,000,000 ms, so the result is STALE and null. A timestamp
					// in the future gives a negative age and is also stale.
					if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before broadcastPlaylistLoaded
						// stores it as currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistFile.hasFailed()) {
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

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending, so a receiver that calls getCurrentPlaylist sees the new
			// playlist.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field makes CANCEL and onDestroy act on this saver; onDestroy skips it
			// while the status is SAVING.
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile == null)
				return;
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent saved = new Intent();
				saved.setAction(PLAYLIST_SAVED);
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(saved);
				// Returning here skips the error report, which is reached only for invalid
				// arguments or an IOException.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * The field is set first so a later broadcast carries it. commit writes synchronously, so the
	 * stored value is already updated when the next broadcast goes out.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the stored value rather than the field, so it works from any component without a
	 * service instance and gives UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(LOAD, null, context, Audio556426_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes the load accept the file whatever its timestamp.
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This is the status at the moment of the call, so callers set the error status before
		// broadcasting.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	// * * * Constants * * *

	public static String getActionPrefix() {
		// Action and broadcast names start with this prefix; the extra keys below use a different
		// prefix.
		return "com.selratia.abdellah_mani3.Audio556426.PlaylistManager.";
	}

	// Preferences key
	private final static String STATUS = "STATUS";

	// Actions
	private final static String LOAD = "com.selratia.abdellah_mani3.Audio556426.PlaylistManager.action.LOAD";
	private final static String EXPAND = "com.selratia.abdellah_mani3.Audio556426.PlaylistManager.action.EXPAND";
	private final static String SAVE = "com.selratia.abdellah_mani3.Audio556426.PlaylistManager.action.SAVE";
	private final static String CANCEL = "com.selratia.abdellah_mani3.Audio556426.PlaylistManager.action.CANCEL";

	// Broadcasts
	private final static String PLAYLIST_LOADED = "com.selratia.abdellah_mani3.Audio556426.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String PLAYLIST_NOT_LOADED = "com.selratia.abdellah_mani3.Audio556426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String PLAYLIST_SAVED = "com.selratia.abdellah_mani3.Audio556426.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String PLAYLIST_EXPANDED = "com.selratia.abdellah_mani3.Audio556426.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String ERROR = "com.selratia.abdellah_mani3.Audio556426.PlaylistManager.broadcast.ERROR";

	// Extra data
	private final static String EXTRA_FILENAME = "com.selratia.abdellah_mani3.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.selratia.abdellah_mani3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.selratia.abdellah_mani3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = "com.selratia.abdellah_mani3.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.selratia.abdellah_mani3.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.selratia.abdellah_mani3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.selratia.abdellah_mani3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_PLAYLIST_ID = "com.selratia.abdellah_mani3.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_STATUS = "com.selratia.abdellah_mani3.PlaylistManager.extra.STATUS";
}
