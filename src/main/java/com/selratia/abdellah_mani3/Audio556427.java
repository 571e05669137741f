/*
 * Shows a playlist of audio tracks and drives their playback through a bound audio service,
 * keeping the on-screen controls in step with that service through local broadcasts. onCreate
 * either builds the playlist directly from resource arrays or asks the playlist manager service to
 * load or expand it; the manager replies through PlaylistManagerReceiver, which installs the new
 * list and hands it to the audio service. onStart binds the service and registers the receivers,
 * and onStop saves the list, unbinds and unregisters them, so broadcast-driven updates arrive only
 * between those two calls. Playback requests go to the service as intents, and its state, position
 * and title broadcasts update the seek bar, time labels, play/pause buttons and list rows. Context
 * and options menus add a track info dialog, sharing, setting a track as ringtone behind
 * permission checks, cache downloads and shuffle/repeat modes kept in shared preferences.
 */
package com.selratia.abdellah_mani3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity showing a playlist of tracks with playback controls.
 *
 * The playlist is built from the configured resource arrays (files, titles,
 * descriptions, types) or loaded / expanded by the playlist manager.
 *
 * Context menu: for each track, the context menu can display information about
 * the track, set the track as ringtone, notification sound or alarm sound,
 * and share the track.
 *
 * Options menu: share the current track, refresh the track list, and select
 * the shuffle and repeat modes.
 */
public class Audio556427 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Receiver to get events from the AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Dispatches on the broadcast action. Every event is dropped unless the service holds a
         * playlist that matches the one shown here, so a service busy with another screen's
         * playlist never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isServicePlaylistActive() == false) {
                return; // ignore events from playlist not active in ui
            }

            if ("com.selratia.abdellah_mani3.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.selratia.abdellah_mani3.extra.STATE");

                // valueOf throws if the extra is missing or is not a State name, so the
                // service must always send the state extra.
                AudioService.State state = AudioService.State.valueOf(strState);
                // The four states map onto the controls: only Playing and Preparing show the pause
                // button, only Paused starts the time blink, and Stopped and Preparing reset the
                // position to 0:00.
                switch (state) {
                    case Stopped:
                        // The seek bar field is cleared in onStop, so it is looked up again here
                        // before it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        resetTimeBlink();
                        if (statusText != null
                                && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;

                    // The position is left where it stopped and the current time starts blinking;
                    // resetTimeBlink in the Stopped, Playing and Preparing cases stops the blink
                    // and makes the time visible again.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // updateControls reloads duration, position and title from the service and,
                    // while the service plays, schedules the once-a-second progress refresh.
                    case Playing:
                        updateControls();
                        setPlayPauseVisible(true);
                        resetTimeBlink();
                        break;

                    // The title comes from the service and the position is reset to zero, since
                    // the track being prepared starts from its beginning; the pause button already
                    // shows during preparation.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }

                // Rows are redrawn after every state change so the adapter can mark the current
                // track's state; this relies on recycler having been set in onCreate.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selratia.abdellah_mani3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra uses the same unit as the seek bar's maximum, which
                    // updateControls takes from getDuration; a broadcast without the extra moves
                    // the bar back to 0.
                    int position = intent.getIntExtra("com.selratia.abdellah_mani3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.selratia.abdellah_mani3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.selratia.abdellah_mani3.extra.NOW_PLAYING_TEXT");
                // A missing or empty title falls back to the no-track text. If the service is
                // stopped and the label does not already show that text, the title is blanked
                // instead, matching what the Stopped case does.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.State.Stopped
                        && statusText != null
                        && statusText.equals(getString(R.string.no_track)) == false) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.selratia.abdellah_mani3.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.selratia.abdellah_mani3.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title and stays until a later title update;
                // a broadcast without a message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.selratia.abdellah_mani3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receiver to get events from the AudioCacheService
     */
    public class AudioCacheServiceReceiver extends  BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver to get events from the SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Registered in onStart for the ringtone-set and ringtone-error actions; both are received
         * here and produce no change on screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver to get events from the PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the manager's replies to the requests sent by requestPlaylistLoad,
         * expandPlaylist and requestPlaylistSave. The playlist itself is not carried in the
         * intent: it is read from the manager's static current playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (PLAYLIST_LOADED_ACTION.equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // is already playing this screen's list, in which case the new list is pushed to
                // the service afterwards and its resume position cleared.
                boolean needToReloadCurrentTrack = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                // The stored user modes are read before the loaded list is installed and then
                // override whatever modes the saved file carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loaded = Audio556427_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode; // keep user preference
                    playlist.shuffleMode = shuffleMode; // keep user preference

                    // syncServicePlaylist moves the new list's current index onto the item the
                    // service is playing, so the highlighted row and the next/previous order stay
                    // on the playing track.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // Saving right after loading also republishes this list as the manager's
                    // current playlist, since requestPlaylistSave sets it before starting the
                    // save.
                    requestPlaylistSave();

                    if (needToReloadCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateControls();

                    // If the service was left paused on this list, the time blink is resumed, as
                    // the Paused state broadcast would do.
                    if (audioService != null && isServicePlaylistActive()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                // When loading yields no list, the list is rebuilt by expansion from the resource
                // arrays; that result comes back as the expanded broadcast handled below.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                // Same install steps as the loaded case, but no save is requested here, because
                // expandPlaylist already asks the manager to save after expanding, and the blink
                // timer is not touched.
                boolean needToReloadCurrentTrack = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loaded = Audio556427_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode; // keep user preference
                    playlist.shuffleMode = shuffleMode; // keep user preference

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (needToReloadCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Stops the refresh spinner that expandPlaylist started, whether or not a playlist
                // came back.
                hideRefreshAction();
            } else if (PLAYLIST_SAVED_ACTION.equals(action)) {
                // Nothing to do in UI
            } else if (ERROR_ACTION.equals(action)) {
                // The status extra must be a PlaylistStatus constant name, since valueOf throws on
                // anything else; a broadcast without the extra is ignored.
                String status = intent.getStringExtra(EXTRA_STATUS);
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Load and save failures leave the screen unchanged; only an expansion
                        // failure needs the refresh spinner stopped.
                        case ERROR_LOADING:
                            return;

                        case ERROR_SAVING:
                            // ignore error on saving
                            return;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track records with the playlist and
     * the player. It clears keep flags whose files are gone, marks existing downloads as kept,
     * starts queued downloads when allowStreaming is true and writes playing, streaming or paused
     * status for the service's current track. doInBackground dereferences the activity field,
     * which must be assigned before execute, and returns a Boolean telling onPostExecute whether
     * the rows need redrawing.
     */
    final class UpdateCacheTask extends AsyncTask<Object, Void, Object> {

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Without both a playlist and a cache service reference nothing is checked and the
            // result stays false.
            if (playlist != null
                    && activity.cacheService != null) {
                // allowStreaming, taken from NetworkState.hasWifiAccess, decides whether queued
                // items are downloaded during this pass.
                boolean isConnected = App.isOnline();
                boolean allowStreaming = NetworkState.hasWifiAccess();

                if (activity.audioService != null) {
                    // serviceRunning means the service holds a list matching this one; only then
                    // is its current item compared with each track, otherwise an empty item is
                    // used for the comparison.
                    boolean serviceRunning = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = serviceRunning
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int max = activity.playlist.size();
                    for (int i = 0; i < max; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String url = track.uri;
                        boolean isNowPlaying = track.isSameAs(nowPlaying);

                        boolean isInCache = activity.cacheService.hasItem(url);
                        if (isInCache) {
                            CacheItem item = activity.cacheService.getItem(url);

                            // A kept item keeps its flag only while every condition below holds,
                            // ending with its cached file existing on disk; otherwise the flag is
                            // cleared and the rows must be redrawn.
                            if (item.keep) {
                                // keeping this file
                                boolean downloadedFileExists = isConnected && (activity.cacheService != null)
                                        && item.fileName != null && item.fileName.length() > 0
                                        && (new File(activity.cacheService.getPath(item.fileName)).exists());
                                if (!downloadedFileExists) {
                                    // the file is not there
                                    activity.cacheService.setKeep(url, false);
                                    changed = true;
                                }
                            }
                            else {
                                // A finished download that is not yet kept is promoted to kept
                                // when its file exists, or reset to NONE when it does not; either
                                // way the record changed.
                                if (item.status == CacheItem.Status.DOWNLOADED) {
                                    boolean downloadedFileExists = isConnected && (activity.cacheService != null)
                                            && item.fileName != null && item.fileName.length() > 0
                                            && (new File(activity.cacheService.getPath(item.fileName)).exists());
                                    if (downloadedFileExists) {
                                        activity.cacheService.setKeep(url, true);
                                    } else {
                                        // the file is not there, erase status
                                        activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            CacheItem.Status status = item.status;
                            // A queued item is downloaded only when allowStreaming is true and the
                            // track is downloadable and not a live stream.
                            if (allowStreaming && status == CacheItem.Status.QUEUED) {
                                if (track.isDownloadable() && track.type.isLiveStream() == false) {
                                    activity.cacheService.downloadFile(track.uri);
                                }
                            }
                            else {
                                // A record left as PLAYING or STREAMING is set to STOPPED unless
                                // it is the service's current track in this same playlist; the
                                // block after this one then writes the live status for that track.
                                if (status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING) {
                                    // change this status if (a) service not running, (b) this isn't the current track
                                    if (!serviceRunning || !isNowPlaying) {
                                        activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while the service
                        // plays and PAUSED while it is paused, whether or not the track had a
                        // cache record; a stopped service leaves the record unchanged.
                        if (serviceRunning && isNowPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // audio service not running
                    int max = activity.playlist.size();
                    // Without a bound audio service only keep flags and downloaded status are
                    // reconciled; playing, streaming and paused records are left as they are.
                    for (int i = 0; i < max; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String url = track.uri;

                        boolean isInCache = activity.cacheService.hasItem(url);
                        if (isInCache == false) {
                            continue;
                        }
                        CacheItem item = activity.cacheService.getItem(url);

                        // Same keep and downloaded rules as the loop above, written with continue:
                        // a record that needs no change moves on to the next track without setting
                        // changed.
                        if (item.keep) {
                            // keeping this file
                            boolean downloadedFileExists = isConnected && (activity.cacheService != null)
                                    && item.fileName != null && item.fileName.length() > 0
                                    && (new File(activity.cacheService.getPath(item.fileName)).exists());
                            if (downloadedFileExists) {
                                // still exists
                                continue;
                            }
                            // downloaded file is not there
                            activity.cacheService.setKeep(url, false);
                            changed = true;
                        }
                        else if (item.status != CacheItem.Status.DOWNLOADED) {
                            continue;
                        }
                        else {
                            boolean downloadedFileExists = isConnected && (activity.cacheService != null)
                                    && item.fileName != null && item.fileName.length() > 0
                                    && (new File(activity.cacheService.getPath(item.fileName)).exists());
                            if (downloadedFileExists) {
                                activity.cacheService.setKeep(url, true);
                            }
                            else {
                                // the file is not there, erase status
                                activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled task, an unchanged cache
            // or a missing recycler skips the redraw.
            boolean changed = ((Boolean)result).booleanValue();

            if (isCancelled()
                    || changed == false
                    || activity.recycler == null) {
                return;
            }

            RecyclerView.Adapter adapter = activity.recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Owner activity whose playlist, services and recycler the task reads; it has to be set
         * before execute.
         */
        Audio556427 activity;

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Static, so one helper answers isParentReachable for every instance of this activity.
     */
    private static AndromoActivity.ParentChecker sHelper = new AndromoActivity.ParentChecker();

    /**
     * Toolbar color
     */
    private int toolbarColor;

    /**
     * Resource id of the app label used in the generic share text; -1 until onCreate fills it from
     * AppLabels.getDefaultLabelRes.
     */
    int appLabelRes = -1;

    /**
     * Pending permission request
     */
    private int pendingPermissionRequest = -1;
    /**
     * Row position waiting on a permission result, paired with pendingPermissionRequest, which
     * holds the menu group; both return to -1 once the request is answered, refused or dismissed.
     */
    private int pendingPermissionItem = -1;

    /**
     * Current player type that will be requested
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cache service
     */
    private AudioCacheService cacheService;
    /**
     * Set by cacheConnection when the cache service connects; while cacheService is null, the
     * download and delete menu actions start AudioCacheService with an intent instead.
     */
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop.
     */
    private UpdateCacheTask cacheTask;

    private static boolean defaultFlag = true;

    /* (non-Javadoc)
     * @see AndromoActivity#isParentReachable()
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the fixed key "material".
        return sHelper.isReachable(this, "material");
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the view and restores UI state, then decides where the playlist comes from: a
        // manager job already running, a saved or expanded list requested from the manager, or a
        // list built right here from resource arrays. Binding the audio service and registering
        // receivers waits for onStart.
        super.onCreate(savedInstanceState);

        // The broadcast manager has to exist before onStart registers receivers on it and onStop
        // unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio556427_activity_title);

        // inflate the music controls
        final ViewStub container = (ViewStub) findViewById(R.id.music_controls);
        if (container != null) {
            container.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the stub's inflated layout under its own root id, so R.id.music_controls
            // still finds it later, as in onToolbarSwatchReady.
            container.setInflatedId(View.NO_ID);
            View inflated = container.inflate();
            if (inflated == null) {
                container.setVisibility(View.GONE);
            }
        }

        // Play and pause occupy the same place in the controls: setPlayPauseVisible shows exactly
        // one of them, and both route their clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev, next, shuffle and repeat also route to onClick, which dispatches on the view id; a
        // button missing from the layout is simply skipped.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // set up the playlist view
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter the list view's own
        // size; row changes still arrive through notifyDataSetChanged.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppLabels.getDefaultLabelRes(this);
        }

        // Set when track info was showing or being fetched before recreation; it then makes the
        // playlist load below pass a maximum age of 0 instead of one day.
        boolean restoreAutoPlayTrackInfo = false;

        // Restores the track info fields, title text and refresh-action flags that
        // onSaveInstanceState wrote under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoreAutoPlayTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means metadata was being fetched when the activity went away;
            // onPrepareDialog fetches for pendingItem when the progress dialog is prepared.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoreAutoPlayTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also writes statusText, so the restored value ends up in both the
            // field and the label.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Track index to start automatically, from the launching intent; -1 means none. It is
            // consumed by onServiceConnected or refreshPlaylistView, whichever first finds both
            // the playlist and the service present.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;
        // While the manager is still loading or expanding, no new request is sent, because its
        // broadcast will deliver the list. The expandable flags are recomputed only on a fresh
        // start; after recreation they came from the saved state.
        if (Audio556427_PlaylistManager.isLoadingOrExpanding(this) == true) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio556427_track_types, R.array.Audio556427_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion in progress shows the refresh spinner; a plain load does not.
            if (Audio556427_PlaylistManager.isExpanding(this) == true) {
                showRefreshAction();
            }
        }
        else {
            // Lists that Playlist.isExpandable reports as expandable, judged from the track types
            // and files arrays, are obtained through the manager and get the refresh action; all
            // others are built synchronously in the else branch.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio556427_track_types, R.array.Audio556427_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist is accepted if it is at most a day old.
                // While track info is showing or being restored, 0 is passed instead.
                requestPlaylistLoad(!showingTrackInfo && !restoreAutoPlayTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // build the playlist from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The id must match the one used in expandPlaylist, or matches would treat
                // the built and the expanded playlists as different lists.
                builder.id = "Audio556427/playlist_999355_841869_556427";
                builder = builder.addTracks(this, R.array.Audio556427_track_files,
                        R.array.Audio556427_track_titles,
                        R.array.Audio556427_track_descriptions,
                        R.array.Audio556427_track_types);
                // Shuffle and repeat modes come from stored preferences, so a list rebuilt at each
                // launch keeps the user's choices.
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                // refreshPlaylistView attaches the adapter; its auto-play step needs audioService,
                // which is normally not connected yet, so auto-play then waits for
                // onServiceConnected.
                playlist = builder.build();
                refreshPlaylistView();
            }
        }

        // Adjust volume controls for audio channels
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the primary color from the toolbar theme;
        // onToolbarSwatchReady calls it again once the toolbar's swatch colors are known.
        applyToolbarColors(-1);
    }

    /**
     * Tints the controls: the primary color goes to play, pause, prev, next and the title and time
     * texts, the secondary color to the shuffle and repeat indicators. Passing -1 takes the
     * primary from the toolbar theme's text color; if that theme attribute does not resolve, the
     * previous primary is kept.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == -1) {
            final int colorTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (colorTheme != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorTheme));
            }
        }
        else {
            this.primaryColor = primaryColor;
        }

        // The secondary color starts equal to the primary and is replaced by the theme-derived
        // secondary color only when the toolbar theme attribute resolves.
        secondaryColor = this.primaryColor;
        final int colorTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (colorTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, colorTheme),
                    this.primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int white) {
        // -1 means no vibrant color, so the control bar keeps its background, but text and icon
        // tints are still reapplied from the white argument.
        if (vibrant != -1) {
            toolbarColor = vibrant;
            // The cast assumes the music_controls layout has a LinearLayout root; the stub kept
            // its id when inflated, so that root is found under it.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(white);
    }

    /* (non-Javadoc)
     * @see AndromoActivity#getActivityTypeForAnalytics()
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /* (non-Javadoc)
     * @see AndromoActivity#getActivityTitleForAnalytics()
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio556427_activity_title);
    }

    /* (non-Javadoc)
     * @see AndromoActivity#getParentClassNamesArray()
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /* (non-Javadoc)
     * @see AndromoActivity#setContentView()
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Enable toolbar
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * No handling for custom window background colors
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * This is not a detail activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Nothing to do when the user leaves
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /* (non-Javadoc)
     * @see AndromoActivity#onStart()
     */
    @Override
    protected void onStart() {
        // Binds the audio service and registers the three local receivers, each guarded so a
        // repeated onStart without an onStop in between does not bind or register twice; onStop
        // undoes all of it. The final updateControls runs before the connection arrives, so with
        // audioService still null the controls show the idle no-track state.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding marks a bind that has been requested but not yet connected, so a second
        // onStart in that window does not bind again.
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            Intent bindIntent = new Intent(Audio556427.this, AudioService.class);
            bindIntent.setAction("com.selratia.abdellah_mani3.audio.action.START");
            bindIntent.putExtra("com.selratia.abdellah_mani3.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives
            // later in serviceConnection.onServiceConnected.
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.abdellah_mani3.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.abdellah_mani3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.abdellah_mani3.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.abdellah_mani3.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.abdellah_mani3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.abdellah_mani3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selratia.abdellah_mani3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            filter.addAction(PLAYLIST_SAVED_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_ACTION);
            filter.addAction(ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    /* (non-Javadoc)
     * @see AndromoActivity#onRestart()
     */
    @Override
    protected void onRestart() {
        // Only expandable lists are refreshed on restart: an expanded list is expanded again and a
        // saved one is reloaded if at most a day old; any other status, such as a job still
        // running, is left alone.
        super.onRestart();

        if (playlistExpandable == false) {
            return;
        }
        AdManager.reset();
        PlaylistStatus status = Audio556427_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // Saves the list scroll position and current track each time the activity leaves the
        // foreground, then clears retained, which onRetainCustomNonConfigurationInstance sets
        // during a configuration change.
        super.onPause();
        savePlaybackState();
        retained = false;
    }

    /**
     * Refresh ad display
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /* (non-Javadoc)
     * @see AndromoActivity#onStop()
     */
    @Override
    protected void onStop() {
        // Tears down in order: save an expandable list unless the manager is already saving or
        // expanding it, cancel the cache pass, unbind, unregister the receivers and drop cached
        // views so the next onStart looks them up again.
        super.onStop();

        if (playlistExpandable) {
            if (Audio556427_PlaylistManager.isSavingOrExpanding(this) == false) {
                requestPlaylistSave();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still in progress, since serviceConnection was passed to
        // bindService in both states.
        if (serviceBound == true || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // titleView and seekBar are looked up again on demand; setTrackTitle and updateControls do
        // so when they find these fields null.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Cancels any metadata fetch, forgets the item it was for and drops the service reference
        // before the base class finishes destruction.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Remember that the activity is being retained across a configuration change
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The base return value is passed through unchanged; setting the flag is the only effect.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back, including the pending metadata item only when
        // one exists.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The info dialog's scroll offset is captured and saved only while that dialog is showing;
        // otherwise onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // statusText carries whatever the title label showed, including the no-track or an error
        // text, across recreation.
        outState.putString("StatusText", statusText);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Receivers to get broadcast events
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * In-process broadcast manager; the audio service, ringtone service and playlist manager
     * events reach this activity only through receivers registered on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Track info dialog
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog, created in onCreateDialog, filled in onPrepareDialog
     * and read by onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;           // current scroll position
    AudioItem pendingItem;          // item we're getting metadata for
    MetadataTask infoTask;          // task for metadata
    /**
     * Last live-stream URL whose status fetch returned nothing; isNewUrl uses it to skip that URL.
     * It is volatile so a write from the fetch callback is seen by other threads.
     */
    volatile String lastBadHtml;

    /**
     * Playlist of audio tracks
     */
    private Playlist playlist;
    private ActiveDialogHolder playlistLoader;
    /**
     * True when the track list is obtained through the playlist manager (load, expand, save)
     * rather than built directly; saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Auto play support
     */
    private boolean autoPlayPending;

    /**
     * State information to support screen orientation transitions
     */
    private boolean retained;

    /**
     * Playlist viewer and recycler/holder support classes
     */
    protected RecyclerView recycler;
    /**
     * Used to restore and to save the first fully visible row through the listIndex preference.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Progress when refreshing
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts the spinner once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable lists.
     */
    private boolean needRefreshAction;

    /**
     * Player controls binding to service
     */
    private SeekBar seekBar;
    /**
     * Views cached on first use; each setter looks its view up again when the field is null.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Control colors
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Both colors start as ARGB white with alpha 0xDF until applyToolbarColors replaces them.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Current status text
     */
    private String statusText;

    /**
     * Toast used to show repeat, shuffle status
     */
    private Toast toast = null;

    /**
     * Track autoplay on launch
     */
    private int autoPlayTrack = -1;

    /**
     * Binding to background Audio service
     */
    private boolean serviceBound = false;
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect; serviceBinding
     * covers the gap after bindService before the connection arrives.
     */
    private boolean serviceBinding = false;
    /**
     * Set by onServiceConnected and cleared only in onDestroy.
     */
    private AudioService audioService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service taken from its reference; the
            // null checks below allow for an empty reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Refreshes the controls before the playlist reconciliation below, using whatever list
            // the service already holds.
            updateControls();

            if (audioService != null) {
                if (isServicePlaylistActive() == true) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // If the service already holds a non-empty list that matches this screen's, the
            // service's instance is adopted so both share one current index and order; if it holds
            // none or an empty one, this screen's list is handed over. A non-matching list is left
            // playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist) == true) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setCacheEnabled(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setCacheEnabled(false);
                }

                // A requested track starts only if the service is stopped, or paused on a list
                // that does not match; playing, or paused on this list, is left alone. The request
                // is consumed either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the stored preferences, not the modes inside the service's list.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding to background cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Points the cache service at audio_cache.dat, then passes the older per-screen file
            // name to mergeAndDelete.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.changeFile("audio_cache.dat");

            String oldPlaylistCacheName = "Audio556427_cache.dat";
            cacheService.mergeAndDelete(oldPlaylistCacheName);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Play hands this screen's list to the service and
        // starts it at the list's current index; pause and stop only send the matching action.
        // Prev and next go through the service only when it plays this list; otherwise they move
        // the local selection without playing.
        if (v == null) {
            return;
        }
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play replaces the service's playlist with this one before starting, so a tap
                // here takes over from any list that was playing; index 0 is sent when there is no
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.selratia.abdellah_mani3.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.selratia.abdellah_mani3.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isServicePlaylistActive() == true) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else {
                // Without an active service only the local current index moves, and the rows are
                // redrawn to show the new selection.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isServicePlaylistActive() == true) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles on the stored mode, not on the playlist's field: SEQUENTIAL becomes
            // SHUFFLE and anything else becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffle = loadShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step announced
            // with its toast.
            Playlist.RepeatMode repeat = loadRepeatMode();
            switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /* (non-Javadoc)
     * @see PlaylistAdapter.ContextMenuListener#populateContextMenu(android.view.ContextMenu, int)
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for one row. Every entry's item id is the row position and
        // its group id selects the action, which is how onContextItemSelected recovers both. Track
        // info is offered only when the row has an item; the other entries follow their enabled
        // flags.
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(position) == false) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // isPhoneCapable is true when telephony is unknown, so the ringtone entry shows unless the
        // device reports no phone at all.
        if (ringtoneMenuEnabled == true &&
                isPhoneCapable() == true) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled == true) {
            menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled == true) {
            menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled == true) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }

    }

    /* (non-Javadoc)
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set by populateContextMenu; -1 is not a row and
        // goes to the base class, as do groups this switch does not handle.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Only the play-from-start case reads abandon, to decide whether the rows need redrawing.
        boolean abandon = true;

        switch (item.getGroupId()) {
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        // Showing the progress dialog is what starts the fetch: onPrepareDialog
                        // reads pendingItem and launches the metadata task.
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled == true) {
                    // On API 23 and later changing system sounds needs the write-settings grant;
                    // without it the settings screen is shown first and onActivityResult resumes
                    // with the storage check.
                    if (canWriteSettings() == true) {
                        ensureStoragePermission(MENU_GROUP_RINGTONE, position);
                    }
                    else {
                        ensureSettingsPermission(MENU_GROUP_RINGTONE, position);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled == true) {
                    if (canWriteSettings() == true) {
                        ensureStoragePermission(MENU_GROUP_NOTIFICATION, position);
                    }
                    else {
                        ensureSettingsPermission(MENU_GROUP_NOTIFICATION, position);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmMenuEnabled == true) {
                    if (canWriteSettings() == true) {
                        ensureStoragePermission(MENU_GROUP_ALARM, position);
                    }
                    else {
                        ensureSettingsPermission(MENU_GROUP_ALARM, position);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                Intent shareIntent = null;
                if (shareMenuEnabled == true) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // A row that produces no description falls back to the generic
                            // listening-to message with the app label.
                            String shareText = describeNowPlaying(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelRes));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable, non-live items are downloaded; with no cache service
                    // reference the request goes to AudioCacheService by intent with autoplay off.
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.audioapp.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.example.audioapp.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case MENU_GROUP_STREAM:
                playTrackAt(position);
                break;

            case MENU_GROUP_PLAY:
                playTrackAt(position);
                break;

            case MENU_GROUP_PLAY_AFTER_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // PendingIntent identity ignores extras, so a fresh request code from
                        // IdGenerator keeps this play intent, with its track index and title, from
                        // being matched to one made earlier for another track and reusing that
                        // intent's extras.
                        int requestCode = IdGenerator.next();

                        // build the intent to run when the download triggers autoplay
                        Playlist startPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries the track index, playlist id, manager prefix and
                        // a pending load intent for the saved playlist file, to be sent when the
                        // finished download triggers autoplay.
                        Intent startIntent = new Intent("com.selratia.abdellah_mani3.audio.action.PLAY", null,
                                this, AudioService.class);
                        startIntent.putExtra("com.selratia.abdellah_mani3.extra.TRACK_INDEX", position);
                        startIntent.putExtra("com.selratia.abdellah_mani3.extra.PLAYER_TYPE", 0);
                        if (startPlaylist != null) {
                            startIntent.putExtra("com.selratia.abdellah_mani3.extra.PLAYLIST_ID",
                                    startPlaylist.id);
                        }
                        startIntent.putExtra("com.selratia.abdellah_mani3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio556427_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.selratia.abdellah_mani3.extra.TITLE",
                                    title);
                        }

                        Intent playlistLoadIntent = Audio556427_PlaylistManager.createLoadIntent(this,
                                "Audio556427_playlist.json");

                        startIntent.putExtra("com.selratia.abdellah_mani3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                startIntent, 0);
                        // A null PendingIntent skips the download and shows the unable-to-start
                        // error instead.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent intent = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.audioapp.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.example.audioapp.extra.AUTOPLAY", true);
                                intent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENU_GROUP_PAUSE:
                if (audioService != null) {
                    if (playlist != null) {
                        // Pause, stop and play-from-start act on the service only when it holds a
                        // matching list and the row is the current track.
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.resumePosition = 0;
                                audioService.setCacheEnabled(false);

                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.resumePosition = 0;
                                audioService.setCacheEnabled(false);

                                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                }
                break;

            // Play-from-start seeks to 0 when the row is the service's current track, and with a
            // cache service it clears the stored progress for the row's URI; the rows are redrawn
            // only when one of these happened, as tracked by abandon.
            case MENU_GROUP_PLAY_FROM_START:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setCacheEnabled(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            abandon = false;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                abandon = false;
                            }
                        }
                        if (abandon == false) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            case MENU_GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.example.audioapp.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.audioapp.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports true, even when its checks let nothing happen.
        return true;
    }

    /**
     * Start the expansion process in the PlaylistManager
     */
    private void expandPlaylist() {
        // Seeds the manager with a list built without tracks but with this screen's id, modes and
        // owner, then asks it to fill that list from the resource arrays and save it to
        // Audio556427_playlist.json. The result arrives as the expanded or error broadcast, and
        // the refresh spinner shows until then.
        Intent intent = new Intent("com.example.audioapp.Audio556427.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio556427_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id as in onCreate, so lists built there and lists expanded here match each
        // other.
        builder.id = "Audio556427/playlist_999355_841869_556427";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio556427_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio556427_track_files);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio556427_track_titles);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio556427_track_descriptions);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio556427_track_types);

        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME",
                "Audio556427_playlist.json");
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Refresh the list from the Playlist container
     */
    private void refreshPlaylistView() {
        // Attaches the adapter on first use, otherwise swaps its playlist, then scrolls to the row
        // saved by savePlaybackState. It also gives auto-play a second chance when the list
        // arrives after the service connected.
        if (recycler == null) {
            return;
        }

        // The adapter is created once; later refreshes only swap its playlist, so its listeners
        // stay in place.
        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio556427);
            recycler.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int n = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(n);
            }
        }

        // second-chance auto-play, in case it was needed but not done already
        if (playlist != null && audioService != null) {
            // Same start rule as onServiceConnected: stopped, or paused on a list that does not
            // match. The requested index is consumed even when playback is not started.
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistsMatch == false)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistsMatch == false)) {
                    playTrackAt(0);
                }
            }
            else {
                // Nothing was requested, so the method returns before clearing autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Implement item click listener for recycler
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }

    /**
     * Start playback at the indexed item
     */
    private void playTrackAt(int position) {
        // Marks the row current in the local list first; then, if the adapter has an item there
        // and the service is known, hands the list to the service and sends a play intent for that
        // index. With no service reference nothing plays, though the local index has already
        // moved.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setCacheEnabled(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.selratia.abdellah_mani3.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes the next updateControls take the title from the service and
            // look up the label again.
            titleView = null;
            // When the service is not bound, the play intent is reused to bind, and
            // onServiceConnected refreshes the controls; otherwise they are refreshed at once.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    /**
     * Shared preferences settings
     */
    private SharedPreferences getPrefs() {
        // A named preference file holding the shuffle and repeat modes, separate from
        // getPreferences, which holds the list position and current track.
        return getSharedPreferences("com.example.musicapp.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Set Repeat Mode
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Applies the mode to the service, the local list and the icon, then stores its name under
        // REPEAT_MODE; commit writes synchronously on the calling thread.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Set Shuffle Mode
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Turning shuffle on reshuffles this list, and reshuffles the service's list only when its
        // order now differs from this one or there is no local list. Turning shuffle off only
        // changes the mode field and leaves the current order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shared preferences - repeat mode
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // Reads the stored name, defaulting to OFF when none is stored; valueOf throws on a name
        // that is not a RepeatMode constant. The playlist and service fallbacks run only when
        // preferences are unavailable.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Shared preferences - shuffle mode
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        // Same scheme as loadRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as default.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Save our playback state (list position, player state, track) into shared preferences
     */
    private void savePlaybackState() {
        // Stores the first fully visible row as listIndex, using 0 when no row is fully visible
        // (reported as -1), plus the player state and current track, in the activity's own
        // preferences; refreshPlaylistView scrolls back to listIndex.
        if (layoutManager == null) {
            return;
        }

        int n = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (n == -1) {
            n = 0;
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", n);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /* (non-Javadoc)
     * @see AndromoActivity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share entry is pinned to the toolbar with the share icon; otherwise it
        // is removed from the menu.
        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; a spinner parked earlier by
        // showRefreshAction starts now that the item exists.
        if (needRefreshAction == true) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady == true) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, checks the submenu entries that match the stored shuffle and
        // repeat modes.
        MenuItem set = menu.findItem(R.id.shuffle_mode);
        if (set != null) {
            SubMenu subMenu = set.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                MenuItem item = null;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    item = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        set = menu.findItem(R.id.repeat_mode);
        if (set != null) {
            SubMenu subMenu = set.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                MenuItem item = null;

                // OFF, and any mode not listed, keeps the repeat_mode_off entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                        // default, no set
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /* (non-Javadoc)
     * @see AndromoActivity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // NOTE -- not currently supported
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The scroll position is saved first, since expansion replaces the list and
            // refreshPlaylistView scrolls back to the saved row.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;

            // The shuffle entries leave handled false, so after the mode is applied the item also
            // goes to the base class's onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The share text prefers the service's now-playing title, skipping the no-track text,
            // plus the stream URI for URL items; with no service track it describes the list's
            // current item; if both give nothing, it uses the generic listening-to message with
            // the app label.
            case R.id.share:
                String status = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isUrl()) {
                            if (status.length() > 0) {
                                status += " ";
                            }
                            status += item2.uri;
                        }
                    }
                } else if (playlist != null) {
                    int n = playlist.getCurrentIndex();
                    if (n != -1) {
                        status = describeNowPlaying(playlist.getCurrentItem());
                    }
                }

                if (status.length() == 0) {
                    status = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelRes));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, status);
                startActivity(intent);
                handled = true;
                break;

            // The repeat entries act, and count as handled, only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        if (handled == true) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True when the service is known and holds a list that matches this screen's; broadcast
     * handling, prev/next routing, play/pause visibility and seeking depend on it.
     */
    private boolean isServicePlaylistActive() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Hand the given playlist to the audio service, keeping the service's
     * current track and playback state when both playlists match
     */
    private void syncServicePlaylist(Playlist activePlaylist) {
        // Places a newly loaded or expanded list in the service while keeping the service's place.
        // If the service holds another instance that matches, the new list's current index is set
        // to the service's current item; a non-matching list makes the method return without
        // handing anything over. The service's state is then copied into the list and the list
        // replaces the service's.
        if (audioService == null || activePlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            if (servicePlaylist.isSameInstance(playlist) == false) {
                if (servicePlaylist.matches(activePlaylist) == false) {
                    return;
                }

                // try to find the service's current audio item in the new playlist
                int servicePlaylistTrack = servicePlaylist.getCurrentIndex();
                // The service's own index is trusted only if the item there is still the one
                // playing. Example: the service reports index 3 but the reloaded list holds a
                // different item at 3; indexOf then finds the playing item, say at 5, and
                // indexOfUri is tried when identity finds nothing.
                if (servicePlaylistTrack == -1
                        || AudioItem.areSame(servicePlaylist.getItem(servicePlaylistTrack),
                        audioService.getCurrentItem()) == false) {
                    AudioItem activeAudioItem = audioService.getCurrentItem();
                    if (activeAudioItem != null) {
                        servicePlaylistTrack = activePlaylist.indexOf(activeAudioItem);
                        if (servicePlaylistTrack == -1) {
                            // fall back to another entry with the same url
                            servicePlaylistTrack = activePlaylist.indexOfUri(activeAudioItem.uri);
                        }
                    }
                    else {
                        servicePlaylistTrack = -1;
                    }
                }
                // A track that cannot be found leaves the new list's current index as it came.
                if (activePlaylist.isValidIndex(servicePlaylistTrack)) {
                    activePlaylist.setCurrentIndex(servicePlaylistTrack);
                }
            }
            activePlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(activePlaylist);
        audioService.resumePosition = 0;
    }

    /**
     * Make sure we may write to external storage before setting a ringtone,
     * asking the user with a rationale dialog when needed
     */
    private void ensureStoragePermission(int menuGroup, int position) {
        // Records the menu group and row, then either sets the sound at once when storage write is
        // already granted or requests it. The menu group doubles as the permission request code,
        // which onRequestPermissionsResult maps back: 1 ringtone, 2 notification, 3 alarm.
        pendingPermissionRequest = menuGroup;
        pendingPermissionItem = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the user sees it first; only OK sends the request, using
            // the recorded group as request code, while Cancel or dismissing the dialog clears the
            // pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio556427.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // fall through to default
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        menuGroup);
            }
        }
        else {
            switch (menuGroup) {
                case MENU_GROUP_RINGTONE:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_NOTIFICATION:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_ALARM:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // After setting the sound directly nothing is pending any more.
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Permission request callback
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Maps the request code back to a sound type and sets the sound for the recorded row only
        // when the first result is a grant; an empty results array does nothing. The pending
        // values are cleared afterwards in every case.
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Explains the need, then opens the system screen for this package's write-settings
     * permission; onActivityResult resumes the flow with the recorded group and row. Cancel or
     * dismissal drops the pending values.
     */
    private void ensureSettingsPermission(int menuGroup, int position) {
        pendingPermissionRequest = menuGroup;
        pendingPermissionItem = position;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.selratia.abdellah_mani3"));
                                // Request code 50 routes the return to the write-settings case in
                                // onActivityResult.
                                startActivityForResult(intent, ACTION_WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // fall through to default
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before API 23 changing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Fill in the track info fields for the given item and show the track info dialog
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Fills the info fields for a live stream and opens the info dialog through the handler,
        // closing the progress dialog first. With no status (null, or the empty value compared by
        // reference) only the item title is shown; otherwise the server's song title follows the
        // item title after a blank line and a status block is built from the server's counts.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    if (info == ShoutcastInfo.empty() || info == null) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // The platform line separator splits the title and the status lines.
                        final String feedString = System.getProperty("line.separator");
                        String statusString = "";
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + feedString + feedString
                                    + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero serverStatus reads as online; listener, peak, maximum and
                        // bitrate lines come from formatted string resources.
                        statusString += (info.serverStatus != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                + feedString
                                + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                + feedString
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + feedString
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + feedString
                                + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = statusString;
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * False for null and for the URL whose last fetch failed, so a failing stream is not fetched
     * again until a different URL fails and replaces it.
     */
    private boolean isNewUrl(String url) {
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the two managed dialogs; their content is filled in onPrepareDialog, which runs
        // every time showDialog shows them.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and forgets its item.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The same view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing the dialog either way clears showingTrackInfo, so it is no
                            // longer saved as showing.
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the progress dialog, starts the metadata fetch for pendingItem: live streams fetch
        // server status over HTTP, assets read tags from the packaged file and other items read
        // tags from their URI. Each path ends by removing the progress dialog and showing the info
        // dialog. For the info dialog, copies the stored fields into its views.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed in a posted runnable rather than during its own preparation.
                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;

                    // A live-stream URL whose previous fetch failed skips the network and opens
                    // the dialog without status.
                    if (item.type.isLiveStream()) {
                        // live streams: fetch the stream server's status
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;
                            HttpMetadataTask task = new HttpMetadataTask(
                                    new HttpMetadataTask.Callback() {
                                        @Override
                                        public void onComplete(ShoutcastInfo info) {
                                            // A null result records this URL as failing for
                                            // isNewUrl; showTrackInfo treats null like empty
                                            // status.
                                            if (info == null) {
                                                lastBadHtml = item.uri;
                                            }
                                            showTrackInfo(item, info);
                                        }
                                    });
                            infoTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                        break;
                    }

                    // files: read the track tags
                    pendingItem = item;
                    // The tag callback stores the fields immediately but posts the dialog switch
                    // to the handler, so views and dialogs are handled on the main thread.
                    MetadataCallback callback = new MetadataCallback() {
                        @Override
                        public void onMetadata(String title, String album, String artist, String year) {
                            infoTask = null;
                            pendingItem = null;
                            // An empty or missing tag title falls back to the playlist item's
                            // title.
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        infoTask = task;
                        try {
                            String uri = item.uri;
                            // Assets are opened under the playlist's folder when one is set:
                            // folder "x" and uri "t.mp3" open "x/t.mp3".
                            String subFolder = playlist.folder;
                            if (subFolder != null && !"".equals(subFolder)) {
                                uri = subFolder + "/" + uri;
                            }
                            // openFd throws for missing assets and for compressed ones; the catch
                            // then shows the dialog without tags.
                            AssetFileDescriptor descriptor = getAssets().openFd(uri);
                            task.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        UrlMetadataTask task = new UrlMetadataTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // Fields are applied only while showingTrackInfo is set, which the fetch paths do
                // just before showDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows a placeholder; every other section (artist, album,
                        // year, server status, description) shows with its heading and divider
                        // when non-empty and is hidden entirely when empty.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    textView = null;
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    if (trackInfoYear  != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // restore the scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog is laid out; only the
                                // description section restores the saved offset, so a dialog
                                // without a description opens at the top.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Processes the return from the write settings permission screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Back from the write-settings screen, the flow continues to the storage check only if the
        // grant now holds and a request is still pending; otherwise the pending values are
        // dropped. The result code is not used, since the grant is checked directly.
        switch (requestCode) {
            case ACTION_WRITE_SETTINGS_PERMISSION_REQUEST:
                if (canWriteSettings() == true) {
                    if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                        ensureStoragePermission(pendingPermissionRequest, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Whether the device has phone capabilities (assumed when unknown)
     */
    private boolean isPhoneCapable() {
        // A missing telephony service counts as capable; only a reported PHONE_TYPE_NONE returns
        // false.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Set a track from the playlist as the current ringtone,
     * notification sound or alarm sound
     */
    private void setRingtoneFromTrack(final int position, final int ringtoneType) {
        // Checks, in order, that external storage is mounted, that a playlist and a valid item
        // exist, that the item is not a live stream, and for ringtones that the device has a
        // phone; each failure shows a toast naming the sound type. The work itself goes to
        // SetRingtoneService with the item, the list's folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    ringtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (isPhoneCapable() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.selratia.abdellah_mani3.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.selratia.abdellah_mani3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.selratia.abdellah_mani3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the label for the specified type of ringtone
     */
    private String ringtoneTypeLabel(int type) {
        // Only the three RingtoneManager types used by this screen have labels; any other value
        // throws.
        switch (type) {
            case  RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case  RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case  RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Describe the given audio item for sharing
     */
    private String describeNowPlaying(AudioItem audioItem) {
        // Builds the title, then album, artist and year in parentheses joined by commas with empty
        // parts skipped, then the URI for URL items, wrapped in the listening-to string. Example:
        // title T, album A, no artist, year Y gives "T (A, Y)". Without a title the URI alone is
        // used; with neither, an empty string returns so callers substitute their own text.
        String status = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                String track = title;
                if (haveAlbum == true || haveArtist == true || haveYear == true) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(track).append(" (");
                    if (haveAlbum == true) {
                        builder.append(album);
                        if (haveArtist == true) {
                            builder.append(", ").append(artist);
                            if (haveYear == true) {
                                builder.append(", ").append(year);
                            }
                        }
                        else if (haveYear == true) {
                            builder.append(", ").append(year);
                        }
                    }
                    else if (haveArtist == true) {
                        builder.append(artist);
                        if (haveYear == true) {
                            builder.append(", ").append(year);
                        }
                    }
                    else if (haveYear == true) {
                        builder.append(year);
                    }
                    builder.append(")");
                    track = builder.toString();
                }
                if (audioItem.isUrl() == true) {
                    StringBuilder builder = new StringBuilder();
                    // A title was required to get here, so the track text is never empty and the
                    // space is always added.
                    builder.append(track).append(track.length() > 0 ? " " : "").append(audioItem.uri);
                    track = builder.toString();
                }
                status = track;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                status = audioItem.uri;
            }
        }

        return status.length() > 0 ? getString(R.string.listening_to, status) : "";
    }

    /**
     * Show refresh progress
     */
    private void showRefreshAction() {
        // Expands the refresh item's action view as the spinner; before the menu exists the
        // request is parked in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Hide refresh progress
     */
    private void hideRefreshAction() {
        // Collapses the spinner if the item exists and drops any parked request.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Update the player controls from the audio service state
     */
    private void updateControls() {
        // Looks up the seek bar again on each call. When the service plays this screen's list,
        // loads duration, position and title into the controls, keeps the progress refresh running
        // while playing and installs a listener that seeks on user drags. Otherwise disables the
        // bar and shows the idle state with the no-track title.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the label was dropped, never
                    // set, or still shows the no-track text, so an error message shown earlier is
                    // kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    // A position of -1 shows as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // progressRunnable then reposts itself every second while the service
                        // keeps playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from broadcasts and the refresh
                        // arrive with fromUser false. The time label follows the drag even when
                        // the service's list no longer matches.
                        if (fromUser && audioService != null) {
                            if (isServicePlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                setPlayPauseVisible(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Request to load the current playlist, if it is not older than maxAge milliseconds
     */
    private void requestPlaylistLoad(long maxAge) {
        // maxAge is in milliseconds: onCreate passes one day, or 0 while track info is being
        // restored, and onRestart passes one day. Replies arrive through PlaylistManagerReceiver.
        Intent intent = new Intent("com.example.audioapp.Audio556427.PlaylistManager.action.LOAD",
                null, this, Audio556427_PlaylistManager.class);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio556427_playlist.json");
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Request to save the current playlist
     */
    private void requestPlaylistSave() {
        // Publishes this screen's list as the manager's current playlist before starting the save,
        // since the intent carries only the file name.
        Intent intent = new Intent("com.example.audioapp.Audio556427.PlaylistManager.action.SAVE",
                null, this, Audio556427_PlaylistManager.class);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio556427_playlist.json");
        Audio556427_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Blinks the current time while playback is paused
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current time between visible and invisible; resetTimeBlink stops
            // the timer and forces it visible.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the dialog
     * switches after metadata fetches, run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Runnable to update progress when player is playing
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Updates the bar and time from the service and reposts itself only while the service
            // still plays, which ends the chain on pause or stop; a null seek bar, as after
            // onStop, ends it too.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    // The -1 position goes to setProgress as is, and SeekBar clamps it to its
                    // minimum.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Set play/pause buttons to appropriate state
     */
    private void setPlayPauseVisible(boolean playing) {
        // Shows pause while playing and play otherwise, but only when the service plays this
        // screen's list; a service playing another list leaves the play button showing.
        if (playing && isServicePlaylistActive() == true) {
            playing = true;
        } else {
            playing = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set shuffle icon to appropriate state
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL, and any other mode through default, resets the shuffle icon in the secondary
        // color; SHUFFLE tints the current drawable with the primary color.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set repeat icon to appropriate state
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF shows the repeat icon in the secondary color; ONE_TRACK switches to the repeat-one
        // icon and ALL_TRACKS to the plain repeat icon, both in the primary color, so the tint
        // alone tells all-tracks from off.
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
                default:
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Toasts
     */
    private void showToast(String message) {
        // One Toast is reused and its text replaced, so repeated shuffle or repeat taps update one
        // toast instead of queueing several.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Set total play time
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Set current play time
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Set current track title
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when the label cannot be found, so no-track checks and
        // onSaveInstanceState see the latest title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Reset time blink
     */
    private void resetTimeBlink() {
        // Does nothing until setCurrentTime has looked up currentTimeView.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Playlist manager broadcast actions, registered in onStart and handled by
     * PlaylistManagerReceiver.
     */
    private static final String PLAYLIST_LOADED_ACTION = "com.example.audioapp.Audio556427.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.example.audioapp.Audio556427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = "com.example.audioapp.Audio556427.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.example.audioapp.Audio556427.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries a PlaylistStatus constant name on the ERROR broadcast.
     */
    private static final String EXTRA_STATUS = "com.example.audioapp.PlaylistManager.extra.STATUS";
    private static final String ERROR_ACTION = "com.example.audioapp.Audio556427.PlaylistManager.broadcast.ERROR";
    /**
     * Request code for the write-settings screen; it must differ from the menu-group values 1 to 3
     * that serve as permission request codes.
     */
    private static final int ACTION_WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Menu groups
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Group ids select the action in onContextItemSelected while item ids hold the row; the
     * ringtone, notification and alarm values also serve as permission request codes, so they must
     * stay distinct from each other and from 50.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PLAY_AFTER_DOWNLOAD = 11;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_PLAY_FROM_START = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Dialog constants
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Ids for showDialog; onCreateDialog and onPrepareDialog switch on them and pass any other id
     * to the base class.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Enabled menu entries
     */
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each context menu entry is offered in populateContextMenu and acted on in
     * onContextItemSelected only while its flag is set.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the share action is pinned in the toolbar; when false it is removed from the options
     * menu.
     */
    private boolean showShareOption = true;

    /**
     * Current display rotation, if known
     */
    private int displayRotation = -1;
}
