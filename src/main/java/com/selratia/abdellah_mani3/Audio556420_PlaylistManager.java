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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * Loads, expands and saves playlists, and reports the results through local broadcasts.
 */
public class Audio556420_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built from this prefix, so receivers can filter on it
     * through getActionPrefix(); changing it renames every action at once.
     */
    private static final String ACTION_PREFIX =
            "com.selratia.abdellah_mani3.Audio556420.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Cancel is handled in onStartCommand on the calling thread, not queued, so it can reach a
     * load or expand already running in onHandleIntent.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +
            "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +
            "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries the status name as it was when the failure was recorded, plus the filename or
     * playlist id when known.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Filename
    private static final String EXTRA_FILENAME =
            "com.selratia.abdellah_mani3.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID =
            "com.selratia.abdellah_mani3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.selratia.abdellah_mani3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.selratia.abdellah_mani3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.selratia.abdellah_mani3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.selratia.abdellah_mani3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * A value of zero or less turns off the age check in loadPlaylist, so any readable file is
     * accepted.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.selratia.abdellah_mani3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS =
            "com.selratia.abdellah_mani3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.selratia.abdellah_mani3.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The status is mirrored in these preferences so other components can read it through
     * getStatus without binding to the service.
     */
    private static final String PREFERENCES_NAME =
            "com.selratia.abdellah_mani3.Audio556420.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    // Objects.
    /**
     * Playlist managed by this service.
     */
    private static Playlist currentPlaylist;

    /**
     * Local broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    // Attributes
    /**
     * Status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Cancelled flag.
     */
    private volatile boolean cancelled;

    /**
     * Loading task.
     */
    private volatile Playlist.PlaylistFile loader;

    /**
     * Expand task.
     */
    private volatile Playlist.PlaylistExpander builder;

    /**
     * Playlist getter.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives this service instance and is shared by every caller in
        // the process.
        return currentPlaylist;
    }

    /**
     * Playlist setter.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Methods
    /**
     * Constructor.
     */
    public Audio556420_PlaylistManager() {
        super("Audio556420_PlaylistManager");
    }

    /**
     * Service creation.
     */
    @Override
    public void onCreate() {
        // Chain to super
        super.onCreate();

        // Create broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Service destruction.
     */
    @Override
    public void onDestroy() {
        // Stop loader, if necessary
        if (status != PlaylistStatus.SAVING && loader != null)
            if (loader.isPending() || loader.isRunning())
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

        // Stop builder, if necessary
        if (builder != null)
            if (builder.isPending() || builder.isRunning())
                builder.cancel();

        // Chain to superclass
        super.onDestroy();
    }

    /**
     * Receives a command.
     *
     * @param intent  intent from where to retrieve the command.
     * @param flags  flags.
     * @param startId  startId.
     *
     * @return  Result of the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for a cancel command
        if (intent != null) {
            // Retrieve action
            String action = intent.getAction();

            // If the action is a cancel command, set the cancel flag and stop this service
            if (ACTION_CANCEL.equals(action)) {
                // Set the cancelled flag
                cancelled = true;

                // Notify loader, if necessary
                if (loader != null)
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

                // Notify builder, if necessary
                if (builder != null)
                    builder.cancel();

                // Stop this service
                stopSelf();
            }
        }

        // Chain to super
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles a command.
     *
     * @param intent  intent from where to retrieve the command.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, which leaves the stored status unchanged.
        if (intent != null) {
            // Retrieve the action
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set status
                setStatus(PlaylistStatus.LOADING);

                // Retrieve file name and max age milliseconds (default: one day) from intent
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 × 60 × 60 × 1000, one day; createLoadIntent
                // always sends 0 instead, which disables the age check.
                long maxAgeMilliseconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // Load playlist
                Playlist loadedPlaylist = null;
                // A null or empty filename fails at once with ERROR_LOADING and never creates a
                // loader.
                if (filename != null && !"".equals(filename))
                    loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                else {
                    // Error. Set status, broadcast error and return
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The filename may be null here; broadcastError then leaves the filename extra
                    // out.
                    broadcastError(filename, null);
                    return;
                }

                // Check cancelled flag
                if (!cancelled) {
                    // Check whether a task was cancelled
                    if ((loader != null && loader.isCancelled()) ||
                            (builder != null && builder.isCancelled())) {
                        // Set status
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // Broadcast error
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null) {
                        // Broadcast
                        if (loadedPlaylist != null) {
                            // Create intent
                            Intent broadcast = new Intent();

                            // Set action
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);

                            // Set category
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set playlist
                            currentPlaylist = loadedPlaylist;

                            // Set extras
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            // The playlist is stored in currentPlaylist before the broadcast is
                            // sent, so receivers can read it through getCurrentPlaylist().
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            // Broadcast
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // Create intent
                        Intent broadcast = new Intent();

                        // Set action
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

                        // Set category
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set extras
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING, as set by loadPlaylist.
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        // Broadcast
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    // Set status
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    // Broadcast error
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Set status
                setStatus(PlaylistStatus.EXPANDING);

                // Retrieve the parent playlist
                Playlist parentPlaylist = currentPlaylist;

                // Expanding works only on the playlist already held in currentPlaylist; nothing is
                // read from the intent until this check passes.
                if (parentPlaylist != null) {
                    // Retrieve resources ids from intent
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // A missing extra gives 0, and getStringArray then throws
                    // Resources.NotFoundException for that id.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Retrieve filename and 'save after expanding' flag
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean save = ((!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Expand playlist
                    Playlist subPlaylist = null;
                    // A cancel that arrives before this point skips building and reports
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        // Set status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Broadcast error
                        broadcastError(null, parentPlaylist.id);
                        return;
                    }
                    else if (parentPlaylist != null) {
                        // Retrieve resources
                        Resources resources = getResources();

                        if (resources != null) {
                            // This is stored in the field so that onStartCommand and onDestroy can
                            // cancel it while addTracks runs.
                            builder = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.name);

                            if (builder != null) {
                                // Parse resource files, titles, etc.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Attach properties to builder
                                builder.author = parentPlaylist.author;
                                // The expanded playlist takes its metadata from the parent playlist,
                                // not from the resource arrays.
                                builder.imageUrl = parentPlaylist.imageUrl;
                                builder.description = parentPlaylist.description;
                                builder.language = parentPlaylist.language;

                                // Expand playlist
                                subPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If the expand task was cancelled, broadcast this information
                    if (builder != null && builder.isCancelled()) {
                        // Set status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Broadcast error
                        broadcastError(null, parentPlaylist.id);
                    }
                    else if (subPlaylist != null) {
                        // Set status
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify audio service about the expanded playlist
                        if (parentPlaylist != null)
                            AudioService.onPlaylistExpanded(subPlaylist);

                        // Broadcast
                        if (subPlaylist != null) {
                            // Create intent
                            Intent broadcast = new Intent();

                            // Set action
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);

                            // Set category
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set playlist
                            currentPlaylist = subPlaylist;

                            // Set extras
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, subPlaylist.id);

                            // Broadcast
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Save, if necessary
                        if (save) {
                            // Saving runs on this worker thread after the EXPANDED broadcast, so a
                            // save failure still follows a successful expand.
                            savePlaylist(subPlaylist, filename);
                        }
                    }
                    else {
                        // Set status
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // Broadcast error
                        broadcastError(null, parentPlaylist.id);
                    }
                }
                else {
                    // No playlist to expand. Set status and broadcast error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // There is no playlist id to report, so the error carries only the status.
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Set status
                setStatus(PlaylistStatus.SAVING);

                // Retrieve filename from intent
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save playlist
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns the prefix of the actions handled and broadcast by this service.
     *
     * @return  Action prefix.
     */
    public static String getActionPrefix() {
        // Receivers use this prefix to match the broadcast actions sent by this service.
        return ACTION_PREFIX;
    }

    /**
     * Returns loaded playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // Initialize playlist
        Playlist result_playlist = null;

        // Create loader
        loader = new Playlist.PlaylistFile();

        if (loader != null)
            try {
                // Check whether the file is still valid
                long current_time = System.currentTimeMillis();
                // The time is read before load, so the time spent loading does not count toward
                // the file's age.
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Result is null
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    // A negative age, meaning the timestamp is in the future, is also treated as
                    // stale. For example, with a maximum of 86400000, an age of 90000000 gives
                    // STALE.
                    long age = current_time - loader.timestamp;
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        // File is not valid
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // File is valid, we can load it
                        result_playlist = loader.getPlaylist(this);

                        // Set status
                        setStatus(PlaylistStatus.FRESH);

                        // Notify audio service about the loaded playlist
                        AudioService.onPlaylistLoaded(result_playlist);
                    }
                }
            } catch (FileNotFoundException exception) {
                // A missing file is reported as NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return result_playlist;
    }

    /**
     * Saves playlist.
     *
     * @param playlist_to_save  Playlist to save.
     * @param filename  File name.
     */
    private void savePlaylist(Playlist playlist_to_save, String filename) {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING.
        if (playlist_to_save != null && filename != null && !"".equals(filename)) {
            // Set status
            setStatus(PlaylistStatus.SAVING);

            // Save
            loader = new Playlist.PlaylistFile(playlist_to_save);

            if (loader == null)
                return;

            try {
                // The loader field is replaced by a saving PlaylistFile; onDestroy leaves it alone
                // while the status is SAVING.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast
                // Create intent
                Intent broadcast = new Intent();

                // Set action
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);

                // Set category
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // Put filename as extra
                broadcast.putExtra(EXTRA_FILENAME, filename);

                // Broadcast
                broadcastManager.sendBroadcast(broadcast);

                // Returning here skips the error path below, which is reached only on rejection or
                // an IOException.
                return;
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }

        // Set status
        setStatus(PlaylistStatus.ERROR_SAVING);

        // Broadcast error
        broadcastError(filename, null);
    }

    /**
     * Sets status and stores it in the preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // Set status
        this.status = status;

        // commit() writes synchronously on this thread, so getStatus in another component sees
        // the new value as soon as this returns.
        SharedPreferences settings = getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored name no longer matches a
        // PlaylistStatus constant.
        if (settings != null && settings.contains(PREFERENCE_STATUS))
            status = PlaylistStatus.valueOf(settings.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Reads whether the service is currently expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads whether the service is either loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads whether the service is either saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an intent that causes playlist manager to load a playlist.
     *
     * @param context  Context.
     * @param filename  Filename.
     *
     * @return Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Initialize intent
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio556420_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check, so an explicit load accepts a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Broadcasts an error.
     */
    private void broadcastError(String filename, String playlist_id) {
        // Create intent
        Intent broadcast = new Intent();

        // Set action
        broadcast.setAction(BROADCAST_ERROR);

        // Set category
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Set status
        broadcast.putExtra(EXTRA_STATUS, status.name());

        // Set filename
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);

        // Set playlist id
        if (playlist_id != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);

        // Broadcast
        broadcastManager.sendBroadcast(broadcast);
    }
}
