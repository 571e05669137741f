/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, and reports each
 * outcome as a local broadcast. Callers start it with an intent whose action picks the task, and
 * onHandleIntent runs the queued intents one at a time. A cancel intent is caught in
 * onStartCommand on the main thread, so it can stop a load or expansion already running. The
 * loaded or expanded playlist is kept in a static field that later expand and save intents read,
 * so a load or setCurrentPlaylist must come first. Each status change goes both to a volatile
 * field and to shared preferences, which other components read through the static status helpers.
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

public class Audio556422_PlaylistManager extends IntentService {

	// Actions of intents delivered to
	// startService()
	private static final String ACTION_BASE = "com.selratia.abdellah_mani3.Audio556422.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	/**
	 * ACTION_CANCEL is only acted on in onStartCommand, and onHandleIntent has no branch for it.
	 */
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	// Used in extras for action ACTION_LOAD:
	public static final String EXTRA_FILENAME = "com.selratia.abdellah_mani3.PlaylistManager.extra.FILENAME";
	/**
	 * Zero or a negative value turns off the age check in loadPlaylist. When the extra is absent,
	 * onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.selratia.abdellah_mani3.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Used in extras for action ACTION_EXPAND:
	public static final String EXTRA_PLAYLIST_ID = "com.selratia.abdellah_mani3.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * These four extras hold ids of string-array resources, read as 0 when absent. The arrays are
	 * passed in parallel to the expander's addTracks.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.selratia.abdellah_mani3.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.selratia.abdellah_mani3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selratia.abdellah_mani3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.selratia.abdellah_mani3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * The expand branch honours this flag only when EXTRA_FILENAME is not the empty string. A null
	 * filename passes that test, and savePlaylist then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selratia.abdellah_mani3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcasts sent with LocalBroadcastManager
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";

	// Used in extras for broadcast BROADCAST_PLAYLIST_NOT_LOADED
	// (see also EXTRA_FILENAME above)
	public static final String EXTRA_STATUS = "com.selratia.abdellah_mani3.PlaylistManager.extra.STATUS";

	/**
	 * Preferences file that holds the last status under the key STATUS, so the status outlives
	 * this service instance.
	 */
	private static final String PREFS_PLAYLISTMANAGER = "com.selratia.abdellah_mani3.Audio556422.PlaylistManager";

	private static String STATUS = "STATUS";

    /**
     * Actions and broadcasts all share this prefix.
     */
    public static String getActionPrefix() { return ACTION_BASE; }

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * loadPlaylist and savePlaylist both store their PlaylistFile here, so onDestroy and the
	 * cancel path act on whichever ran last.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile boolean cancelled;

	/**
	 * Static, so it is shared across service instances and with package code. It is replaced after
	 * each successful load or expand.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio556422_PlaylistManager() {
		super("Audio556422_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a write in progress is not cut off. The
		// expander is still cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
        	String action = intent.getAction();
        	// onStartCommand runs before the intent is queued, so a cancel takes effect even while
        	// the worker is busy with an earlier intent. The flag is never cleared in this
        	// instance, and stopSelf ends the instance.
        	if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
        	}
        }
        // The cancel intent is still passed on and queued, where onHandleIntent matches no action
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING:
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Picks up a cancel from onStartCommand or onDestroy, including one that
					// arrived while loadPlaylist ran.
					if (cancelled || (loader != null && loader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result carries the status loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why.
						if (playlist == null) {
							Intent brIntent = new Intent();
							brIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							brIntent.addCategory(Intent.CATEGORY_DEFAULT);
							brIntent.putExtra(EXTRA_STATUS, status.name());
							brIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(brIntent);
						} else {
							if (playlist != null) {
								Intent brIntent = new Intent();
								brIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								brIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								brIntent.putExtra(EXTRA_FILENAME, filename);
								brIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(brIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING:
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion builds on the playlist from an earlier load or expand. With none, it
				// fails at once.
				Playlist parentPlaylist = getCurrentPlaylist();
				if (parentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String parentPlaylistId = parentPlaylist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A break leaves playlist null, so the check below reports ERROR_EXPANDING.
				do { // single-pass loop
					// An earlier cancel intent makes any later expand in this instance stop here.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentPlaylist.id);
						return;
					}
					Resources resources = getResources();
					if (resources == null) {
						break;
					}
					playlistBuilder = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.name);
					if (playlistBuilder == null) {
						break;
					}
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] types = resources.getStringArray(trackTypesResId);
					playlistBuilder.name = parentPlaylist.name;
					playlistBuilder.musicFolderId = parentPlaylist.musicFolderId;
					playlistBuilder.trackUrlBase = parentPlaylist.trackUrlBase;
					playlistBuilder.imageUrl = parentPlaylist.imageUrl;
					// The expander copies the parent's id, name, folder and URLs and appends the
					// tracks from the arrays.
					playlist = playlistBuilder.addTracks(files, titles, descriptions, types).build();
				} while (false);
				// A cancel during addTracks or build shows up through the expander's isCancelled,
				// and the result is then discarded.
				if (playlistBuilder == null || !playlistBuilder.isCancelled()) {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent brIntent = new Intent();
							brIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							brIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Later expand and save intents work on the expanded playlist.
							setCurrentPlaylist(playlist);
							brIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(brIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, parentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, parentPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING:
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * The time is taken before the load, so load time is not counted in the age. For example, with
	 * a max age of one day (86,400,000 ms) and a file stamped two days earlier, the age is
	 * 172,800,000 ms, so the status becomes STALE and null is returned. A timestamp later than now
	 * gives a negative age, which is also STALE unless the check is off. If the loader was
	 * cancelled, the status stays LOADING and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
    	loader = new Playlist.PlaylistFile();
    	if (loader != null) {
			try {
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAgeMillis = nowMillis - loader.timestamp;
					if (maxAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
		return playlist;
	}

	/**
	 * The playlist is wrapped in a new PlaylistFile stored in loader, so onDestroy sees status
	 * SAVING and skips cancelling it. A null playlist, a null or empty filename, or an IOException
	 * falls through to ERROR_SAVING and an error broadcast. Only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
        			setStatus(PlaylistStatus.SAVED);
					Intent brIntent = new Intent();
					brIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					brIntent.addCategory(Intent.CATEGORY_DEFAULT);
					brIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(brIntent);
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus in another component sees the new value before the
	 * next step runs.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		SharedPreferences sp = getSharedPreferences(PREFS_PLAYLISTMANAGER, MODE_PRIVATE);
		if (null != sp) {
			SharedPreferences.Editor spe = sp.edit();
			if (null != spe) {
				spe.putString(STATUS, aStatus.name());
				spe.commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN when no status has been stored yet. Otherwise it returns the stored enum name
	 * from the last setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_PLAYLISTMANAGER, MODE_PRIVATE);
		if (null != sp && sp.contains(STATUS)) {
			result = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the age check, so any file that reads without failing is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio556422_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Carries the current status name so receivers can tell which step failed. The filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent brIntent = new Intent();
		brIntent.setAction(BROADCAST_ERROR);
		brIntent.addCategory(Intent.CATEGORY_DEFAULT);
		brIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			brIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			brIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(brIntent);
	}

}
