/*
 * Runs queued playlist jobs (load a file, expand the current playlist from string-array resources,
 * save to a file) one at a time on the IntentService worker thread and reports each outcome as a
 * local broadcast. A single static playlist is shared with the rest of the package: a successful
 * load or expansion replaces it, and a save writes it out. Each step's status is held in a
 * volatile field and also committed to SharedPreferences, so other components can poll it through
 * the static status helpers. A CANCEL intent is acted on at once on the main thread by flagging
 * the running loader or expander, while the queued job sees the flags afterwards.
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

public class Audio556421_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built from this prefix, but onHandleIntent compares against
     * full literal strings equal to prefix plus "action.LOAD", "action.EXPAND" and so on, so the
     * two must be changed together.
     */
    public static String getActionPrefix() {
        return "com.example.audioplayer.Audio556421.PlaylistManager.";
    }

    /**
     * Static, so it outlives each service instance and is read and replaced by other classes in
     * the package through the two accessors below.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Set in onCreate; every broadcast in this class goes through it, so nothing may send before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcaster = null;

    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
     * them on the main thread to cancel work; load and save each replace the loader.
     */
    private volatile PlaylistFile loader = null;
    private volatile PlaylistExpander expander = null;

    /**
     * Mirrors the value persisted by setStatus; broadcastError reads this copy rather than the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and never cleared in this class, so every later LOAD and EXPAND
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled = false;

    public Audio556421_PlaylistManager() {
        super("Audio556421_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is not marked cancelled while the status is SAVING, so a write in progress is left
     * running; an expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = PlaylistFile.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can flag the loader or
     * expander that the worker thread is busy with instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ("com.example.audioplayer.Audio556421.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued here, and reaches the empty CANCEL branch in
        // onHandleIntent later.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.example.audioplayer.Audio556421.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
                // Without the extra a playlist older than one day counts as stale;
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAgeMillisecs =
                        intent.getLongExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);

                // A null or empty filename fails at once without touching the file system; the
                // error broadcast carries the filename, which is null in the first case.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist result = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel from any source (the flag, the loader or the expander) wins over
                    // the result, so a playlist loaded just before cancelling is not broadcast.
                    if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
                        // A null result means stale, not found or failed; the broadcast carries
                        // the status set inside loadPlaylist so receivers can tell which.
                        if (result == null) {
                            final Intent failureIntent = new Intent();
                            final String failureActionName =
                                    getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
                            failureIntent.setAction(failureActionName);
                            failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            failureIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS",
                                    status.name());
                            failureIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME",
                                    filename);
                            broadcaster.sendBroadcast(failureIntent);
                        } else {
                            broadcastPlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.example.audioplayer.Audio556421.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Captured once so the expansion works on one snapshot even if another class
                // replaces the static playlist meanwhile.
                final Playlist partialPlaylist = currentPlaylist;

                if (partialPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String originalPlaylistID = partialPlaylist.id;

                Playlist resultPlaylist = null;

                // Each resource ID defaults to 0 when missing, and getStringArray throws
                // Resources.NotFoundException for an ID that does not exist, so callers need to
                // supply all four.
                final int filesResId =
                        intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID",
                                0);
                final int titlesResId =
                        intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID",
                                0);
                final int descriptionsResId =
                        intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                0);
                final int trackTypesResId =
                        intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                0);
                final String filename =
                        intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test here; if the boolean extra is true,
                // savePlaylist then rejects the null name with ERROR_SAVING.
                final boolean saveAfterExpanding =
                        (!"".equals(filename))
                                &&
                                ((intent.getBooleanExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, partialPlaylist.id);
                    return;
                } else if (partialPlaylist != null) {
                    final Resources r = getResources();
                    if (r != null) {
                        expander = new PlaylistExpander(partialPlaylist.id, partialPlaylist.name);
                        if (expander != null) {
                            final String[] files =
                                    r.getStringArray(filesResId);
                            final String[] titles =
                                    r.getStringArray(titlesResId);
                            final String[] descriptions =
                                    r.getStringArray(descriptionsResId);
                            final String[] trackTypes =
                                    r.getStringArray(trackTypesResId);
                            expander.author = partialPlaylist.author;
                            expander.genre = partialPlaylist.genre;
                            expander.category = partialPlaylist.category;
                            expander.imageUrl = partialPlaylist.imageUrl;
                            // The expander keeps the partial playlist's id, name, author, genre,
                            // category and image, and adds the tracks read from the four arrays.
                            resultPlaylist = expander.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }

                // Checked before the null result, so a cancel during expansion is reported as
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistID);
                } else {
                    if (resultPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistID);
                        return;
                    }

                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before currentPlaylist is
                    // replaced below.
                    AudioService.onPlaylistExpanded(resultPlaylist);

                    if (resultPlaylist != null) {
                        final Intent finishedIntent = new Intent();
                        final String finishedActionName =
                                getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
                        finishedIntent.setAction(finishedActionName);
                        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers that
                        // look up the playlist id find the expanded one.
                        currentPlaylist = resultPlaylist;
                        finishedIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID",
                                resultPlaylist.id);
                        broadcaster.sendBroadcast(finishedIntent);
                    }
                    // Runs only after EXPANDED has been broadcast, so a failed save reports
                    // ERROR_SAVING without undoing the expansion.
                    if (saveAfterExpanding) {
                        savePlaylist(resultPlaylist, filename);
                    }
                }
            } else if ("com.example.audioplayer.Audio556421.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
                // Saves whatever the static playlist holds at this moment; a null playlist or
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.example.audioplayer.Audio556421.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    private PlaylistStatus getStatus() {
        return status;
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled or failed, and is fresh;
     * every other path returns null and leaves its reason in the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;

        // Taken before loading so the time spent reading the file does not count toward the
        // playlist's age.
        final long loadTimeMillisecs = System.currentTimeMillis();

        loader = new PlaylistFile();
        if (loader != null) {
            try {
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A timestamp in the future counts as stale as well
                    if (((loadTimeMillisecs - loader.timestamp < 0L) || (loadTimeMillisecs - loader.timestamp > maxAgeMillisecs)) && (maxAgeMillisecs > 0L)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the loaded playlist before the caller
                        // broadcasts it or replaces the static playlist.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Null playlist, null filename and empty filename are all rejected before a loader is created,
     * each with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing the loader lets onDestroy see a running save, which it leaves uncancelled
        // while the status is SAVING.
        loader = new PlaylistFile(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                final Intent savedIntent = new Intent();
                final String savedActionName =
                        getActionPrefix() + "broadcast.PLAYLIST_SAVED";
                savedIntent.setAction(savedActionName);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME",
                        filename);
                broadcaster.sendBroadcast(savedIntent);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Writes the volatile field first, then persists the name; commit writes synchronously, so the
     * stored value matches by the time this returns.
     */
    private void setStatus(final PlaylistStatus value) {
        status = value;
        final SharedPreferences prefs = getSharedPreferences("com.example.audioplayer.Audio556421.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", value.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so any context can check it without binding to the service; with
     * no stored key it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = ctx.getSharedPreferences("com.example.audioplayer.Audio556421.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            result =
                    PlaylistStatus.valueOf(prefs.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age of 0 disables the staleness test, so a load started through this intent accepts
     * a playlist of any age.
     */
    static Intent createLoadIntent(final Context ctx, final String filename) {
        Intent result = new Intent(Audio556421_PlaylistManager.getActionPrefix() + "action.LOAD", null, ctx, Audio556421_PlaylistManager.class);
        result.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Either identifier may be null and is then left out of the intent; the status extra always
     * comes from the current in-memory status.
     */
    private void broadcastError(final String filename,
                                final String playlistID) {
        final Intent intent = new Intent();
        final String actionName = getActionPrefix() + "broadcast.ERROR";
        intent.setAction(actionName);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", getStatus().name());
        if (filename != null) {
            intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistID != null) {
            intent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID",
                    playlistID);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * A null playlist sends nothing; otherwise the static playlist is replaced before the
     * broadcast, as in the expansion path.
     */
    private void broadcastPlaylist(final Playlist playlist,
                                   final String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            final String actionName =
                    getActionPrefix() + "broadcast.PLAYLIST_LOADED";
            intent.setAction(actionName);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME",
                    filename);
            intent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

}
