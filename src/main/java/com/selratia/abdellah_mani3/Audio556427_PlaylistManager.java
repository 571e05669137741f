/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Load reads a file through Playlist.PlaylistFile and checks its age. Expand builds a new
 * playlist from four resource string arrays through Playlist.PlaylistExpander. Save writes the
 * current playlist. A loaded or expanded playlist is kept in a static field and handed to
 * AudioService, and every status change is written to private shared preferences that other
 * components read through getStatus.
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

public class Audio556427_PlaylistManager extends IntentService {

  /**
   * Outgoing broadcast actions are this prefix plus a suffix, so receivers must register for the
   * full strings below.
   */
  private static final String BROADCAST_PREFIX =
      "com.example.audioapp.Audio556427.PlaylistManager.broadcast.";
  /**
   * This prefix also names the shared preferences file once its trailing dot is stripped, in both
   * setStatus and getStatus.
   */
  public static final String ACTION_PREFIX =
      "com.example.audioapp.Audio556427.PlaylistManager.";

  private static final String ACTION_LOAD =
      ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND =
      ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE =
      ACTION_PREFIX + "action.SAVE";
  /**
   * Package-visible so callers can send it; onStartCommand acts on it on the main thread, outside
   * the worker queue.
   */
  static final String ACTION_CANCEL =
      ACTION_PREFIX + "action.CANCEL";

  public static final String BROADCAST_PLAYLIST_LOADED =
      BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED =
      BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED =
      BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ERROR =
      BROADCAST_PREFIX + "ERROR";

  /**
   * Keys used both on incoming intents and on outgoing broadcasts; EXTRA_PLAYLIST_ID is the only
   * public one.
   */
  private static final String EXTRA_FILENAME =
      "com.example.audioapp.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID =
      "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID =
      "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_STATUS =
      "com.example.audioapp.PlaylistManager.extra.STATUS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Preference key under which setStatus stores the status name and getStatus reads it back.
   */
  private static final String STATUS = "STATUS";

  // one day
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  /**
   * Static, so it outlives a single service instance; it is set after a successful load or expand
   * and read by expand and save.
   */
  private static Playlist currentPlaylist;
  static void setCurrentPlaylist(final Playlist currentPlaylist) {
    Audio556427_PlaylistManager.currentPlaylist = currentPlaylist;
  }
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Holds the last value passed to setStatus; error and not-loaded broadcasts send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set on the main thread by a cancel intent and read on the worker thread; nothing resets it, so
   * it stays set for the rest of this instance.
   */
  private volatile boolean cancelled;
  /**
   * Holds whichever PlaylistFile is in use, for loading or for saving, so that cancel and
   * onDestroy can reach it.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;

  private LocalBroadcastManager broadcastManager;

  public Audio556427_PlaylistManager() {
    super("Audio556427_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  } // onCreate

  @Override
  public void onDestroy() {
    // A save in progress is left to run: the loader is marked cancelled only when the status is
    // not SAVING.
    if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    }
    if (expander!=null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  } // onDestroy

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    // Cancel is handled here because onHandleIntent takes intents in order, so a queued cancel
    // would wait behind the work it is meant to stop. The intent still goes to super and is
    // queued, where the ACTION_CANCEL branch does nothing with it.
    if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader!=null) {
        loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }
      if (expander!=null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  } // onStartCommand

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent==null) {
      return;
    }
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      final long maxAgeMillisecs = intent
          .getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
      // A null or empty filename sets ERROR_LOADING and sends an error broadcast without reading
      // any file.
      if (filename==null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      } else {
        // Returns null for a cancelled, failed, stale, missing or unreadable file, with the status
        // set to tell which, except on cancel.
        final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        // Checked after the load returns, so a cancel that arrived during the load overrides any
        // playlist that was read.
        if (cancelled || (loader!=null && loader.isCancelled())
            || (expander!=null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist!=null) {
          if (playlist!=null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // The static field is replaced before the broadcast is sent, so a receiver calling
            // getCurrentPlaylist gets the new playlist.
            currentPlaylist = playlist;

            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcast);
          }
        } else {
          // Carries the status name so receivers can tell a stale file from a missing or
          // unreadable one.
          final Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          
          broadcast.putExtra(EXTRA_STATUS, status.name());
          broadcast.putExtra(EXTRA_FILENAME, filename);
          
          broadcastManager.sendBroadcast(broadcast);
        }
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works on whatever the last load or expand stored.
      final Playlist playlist = currentPlaylist;
      if (playlist==null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      final String playlistId = playlist.id;
      Playlist newPlaylist = null;
      // A missing id defaults to 0, so callers must supply all four resource ids for the
      // getStringArray calls below.
      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename passes the empty-string test, so with the flag set savePlaylist still runs
      // and reports ERROR_SAVING.
      final boolean shouldSave = !"".equals(newFilename)
          && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      } else {
        if (playlist!=null) {
          final Resources resources = getResources();
          if (resources!=null) {
            // The expander takes the id and name from the current playlist, and the lines below
            // copy its description, image, author and category, so the new playlist keeps that
            // metadata and gains tracks from four parallel arrays.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (expander!=null) {
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] trackTypes = resources.getStringArray(trackTypesResId);

              expander.description = playlist.description;
              expander.imageUrl = playlist.imageUrl;
              expander.author = playlist.author;
              expander.category = playlist.category;

              newPlaylist = expander.addTracks(
                  files, titles, descriptions, trackTypes)
              .build();
            }
          }
        }
      }
      // Checked after build, so a cancel during addTracks or build gives CANCELLED_EXPANDING even
      // when a playlist was built.
      if (expander!=null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (newPlaylist!=null) {
        setStatus(PlaylistStatus.EXPANDED);

        // The service is given the expanded playlist, which is only stored in currentPlaylist
        // below.
        AudioService.onPlaylistExpanded(newPlaylist);

        if (newPlaylist!=null) {
          final Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);

          currentPlaylist = newPlaylist;

          broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

          broadcastManager.sendBroadcast(broadcast);
        }

        // Runs on the same worker thread after the expanded broadcast, so the status moves from
        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
        if (shouldSave) {
          savePlaylist(newPlaylist, newFilename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      // With no current playlist, savePlaylist reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    } else if (ACTION_CANCEL.equals(action)) {
    }
  } // onHandleIntent

  /**
   * Time is taken before the read, so a slow read does not add to the age. With the one-day
   * default, a file stamped an hour ago is FRESH, while one stamped two days ago gives 172800000 >
   * 86400000, which is STALE, and null is returned. A timestamp in the future gives a negative
   * age, which is stale unless the limit is zero or less.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    Playlist playlist = null;
    // Stored in the field before loading so that a cancel arriving during the read can mark it.
    loader = new Playlist.PlaylistFile();
    if (loader!=null) {
      try {
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        // Leaves the status unchanged; onHandleIntent then sets CANCELLED_LOADING.
        if (loader.isCancelled()) {
          return null;
        }
        if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          return null;
        }
        final long ageMillisecs = now-loader.timestamp;
        // a max age of zero or less means no limit
        if (maxAgeMillisecs<=0
            || (ageMillisecs>=0 && ageMillisecs<=maxAgeMillisecs)) {
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService receives the playlist before onHandleIntent stores it in currentPlaylist
          // and broadcasts.
          AudioService.onPlaylistLoaded(playlist);
        } else {
          setStatus(PlaylistStatus.STALE);
        }
      } catch (final FileNotFoundException e) {
        // Caught before IOException, which it extends, so a missing file is reported as NOT_FOUND
        // rather than as a read error.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  } // loadPlaylist

  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist==null || filename==null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field. With the status at SAVING, onDestroy then leaves this save
      // running.
      loader = new Playlist.PlaylistFile(playlist);
      if (loader==null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);

      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  } // savePlaylist

  /**
   * Writes the status both to the field and to preferences, so components that read through
   * getStatus see it without binding to the service.
   */
  private void setStatus(final PlaylistStatus newStatus) {
    status = newStatus;
    final SharedPreferences sharedPreferences = getSharedPreferences(
        ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1),
        Context.MODE_PRIVATE);
    if (sharedPreferences==null) {
      return;
    }
    final SharedPreferences.Editor editor = sharedPreferences.edit();
    if (editor==null) {
      return;
    }
    editor.putString(STATUS, newStatus.name());
    // commit writes synchronously, so the status is stored before any broadcast that follows it.
    editor.commit();
  } // setStatus

  /**
   * Returns UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus getStatus(final ContextWrapper cw) {
    PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
    final SharedPreferences sharedPreferences = cw.getSharedPreferences(
        ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1),
        Context.MODE_PRIVATE);
    if (sharedPreferences!=null && sharedPreferences.contains(STATUS)) {
      retStatus = PlaylistStatus.valueOf(sharedPreferences
          .getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return retStatus;
  } // getStatus

  /**
   * Each helper reads the persisted status, so it works from any component that holds a
   * ContextWrapper.
   */
  static boolean isExpanding(final ContextWrapper cw) {
    return (getStatus(cw)==PlaylistStatus.EXPANDING);
  } // isExpanding

  static boolean isLoadingOrExpanding(final ContextWrapper cw) {
    final PlaylistStatus status = getStatus(cw);
    return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper cw) {
    final PlaylistStatus status = getStatus(cw);
    return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
  }

  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(Audio556427_PlaylistManager.ACTION_LOAD, null,
        context, Audio556427_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 disables the age check, so a load started by this intent accepts a file of
    // any age.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  } // createLoadIntent

  /**
   * Always carries the status name; the filename and playlist id are added only when non-null.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename!=null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId!=null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  } // broadcastError

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  } // getActionPrefix

} // class Audio556427_PlaylistManager
