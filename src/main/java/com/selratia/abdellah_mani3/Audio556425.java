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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Registers itself as the click listener for the transport buttons and as the adapter's item-click
 * and context-menu listener, so taps on rows and on controls both end up in playTrack or the
 * service intents below.
 */
public class Audio556425 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares one checker when isParentReachable asks
     * whether the "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio556425_activity_title);
    }

    /**
     * -1 means the label resource has not been resolved yet; onCreate fills it from AppLabels, and
     * the share paths use it to build fallback text when no track can be described.
     */
    int defaultTitleRes = -1;
    private static boolean ready = true;
    private int toolbarColor;
    /**
     * These four flags gate both which context menu entries populateContextMenu adds and whether
     * onContextItemSelected acts on them; nothing in this class changes them from true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Starting value only; applyThemeColors replaces accentColor and secondaryColor from the
     * toolbar theme or the palette swatch before the indicators are tinted.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and serviceBound when onServiceConnected
     * runs; onStart checks both so a second bind is not issued while one is pending, and onStop
     * unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioCacheService audioCacheService;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These three flags are written to the instance state bundle, so a recreated activity knows
     * whether to show the refresh action and whether its animation was waiting for the menu.
     */
    private boolean playlistExpandable;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * Track info dialog state; every field here is saved in onSaveInstanceState and read back in
     * onCreate so an open dialog, or a lookup still running, survives recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the URI of the last live stream whose status lookup returned null; isNewTrack compares
     * against it so that stream is not queried again. Being volatile, a write from the lookup
     * callback is visible to other threads without locking.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched; non-null means the progress dialog's lookup has not
     * finished, and onCreate treats it as a reason to reload the playlist with a max age of 0.
     */
    AudioItem pendingAudioItem;
    int trackInfoScrollY;
    MetadataTask metadataTask;
    private View trackInfoView;

    private String statusText;
    private ActiveDialogHolder infoTask;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private Toast toast = null;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the activity; fetchTrackInfo and error paths use it to run dialog changes there.
     */
    private final Handler handler = new Handler();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is shown again into the same layout once the delayed ad load completes.
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change; onPause clears
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Must be assigned before onStart, which registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio556425_activity_title);

        // The music controls are inflated into the stub here, before the buttons below are looked
        // up; setting NO_ID keeps the stub's own id on the inflated layout, so applyThemeColors
        // and onToolbarSwatchReady can find it by R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because setPlayPauseVisible toggles them often; the
        // other buttons only need their click listener.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so notifyDataSetChanged calls need no relayout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // Resolved once; a value already set is kept.
        if (defaultTitleRes == -1) {
            defaultTitleRes = AppLabels.getDefaultLabelRes(this);
        }
        boolean needTrackInfo = false;
        // Restores the track info and status fields saved in onSaveInstanceState. needTrackInfo
        // becomes true when the dialog was open or a lookup was pending, which forces a fresh
        // playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the bottom title text immediately, before the service connects and
                // updatePlaybackUi may overwrite it.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Index of a track to start on open, or -1 when the launching intent has no such
            // extra; refreshPlaylistAdapter or onServiceConnected consumes it and resets it to -1.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }


        // Cleared on each create; the autoplay paths below only act on it when something sets it
        // true.
        pendingAutoPlay = false;

        // The playlist manager being active means a load or expansion is already running
        // from an earlier instance. This activity then waits for its broadcast instead of starting
        // another.
        if (!Audio556425_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decides between the asynchronous manager path, whose result arrives through
            // PlaylistManagerReceiver, and building the list synchronously from resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio556425_track_types, R.array.Audio556425_track_files);
            if (playlistExpandable) {
                // An expandable list gets the refresh action in the options menu.
                needRefreshAction = true;

                // Cached playlists older than one day are
                // not reused. A max age of 0 is passed when track info is being shown or restored.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                // With a max age of 0 the manager cannot reuse the cached file, so the list is
                // rebuilt while track info is being shown or restored.
                if (showingTrackInfo || needTrackInfo) {
                    maxAgeMillis = 0L;
                }
                // Returns at once; the playlist field stays null until PLAYLIST_LOADED arrives, or
                // PLAYLIST_NOT_LOADED triggers an expansion.
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The id is what matches compares against, so it must stay the same
                // as the one in expandPlaylist. Otherwise the service would treat the two lists as
                // different playlists.
                builder.id = "Audio556425/playlist_999355_841869_556425";
                // The four resource arrays are parallel: entry i of each gives the file, title,
                // description and type of track i.
                Playlist.PlaylistBuilder loaded = builder.addTracks(this, R.array.Audio556425_track_files,
                        R.array.Audio556425_track_titles,
                        R.array.Audio556425_track_descriptions,
                        R.array.Audio556425_track_types);
                // Shuffle and repeat come from the audio preferences file, so the user's last
                // choice applies to a freshly built list.
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                // ownerClassName records which activity class built the list.
                loaded.ownerClassName = getClass().getName();
                // The adapter is created or updated right away because this path needs no
                // broadcast.
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else {
            // With no saved state the flags are recomputed; when restoring, the bundle values read
            // above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio556425_track_types, R.array.Audio556425_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion started by an earlier instance is still running, so the refresh spinner
            // is shown (or deferred until the menu exists) until PLAYLIST_EXPANDED or an expansion
            // error stops it.
            if (Audio556425_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation into lastRotation; the display may be null, in which case
        // the field keeps -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text colour from the toolbar theme rather than from
        // a palette swatch.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 is treated as no toolbar colour supplied, so the controls' background is left alone
        // while the text colour is still applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Chooses the accent colour from the argument, or from the toolbar theme's text colour when it
     * is -1, and derives a secondary colour from that theme. Play, pause, previous, next, title
     * and both time labels get the accent; the shuffle and repeat indicators get the secondary
     * colour, which updateShuffleIndicator and updateRepeatIndicator later override according to
     * the active mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int defaultTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (defaultTheme != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, defaultTheme));
            }
        } else {
            this.accentColor = color;
        }

        // Falls back to the accent colour when the toolbar theme attribute resolves to 0.
        this.secondaryColor = accentColor;
        int defaultTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (defaultTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, defaultTheme), accentColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start so a changed player type preference applies without recreating
        // the activity.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding only, with PLAYER_TYPE 0; playback itself starts later through startService with
        // a play action, which keeps the service alive after onStop unbinds.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.selratia.abdellah_mani3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selratia.abdellah_mani3.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is non-null only between this registration and the unregistration in
        // onStop, so a second onStart without a stop does not register twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.abdellah_mani3.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.abdellah_mani3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.abdellah_mani3.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.abdellah_mani3.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.abdellah_mani3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }


        // Ringtone results come back from SetRingtoneService as local broadcasts; the receiver
        // currently ignores both outcomes.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.abdellah_mani3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selratia.abdellah_mani3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listens for every outcome of the manager's load, save and expand actions, including
        // errors that stop the refresh spinner.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.abdellah_mani3.Audio556425.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.abdellah_mani3.Audio556425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.abdellah_mani3.Audio556425.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.abdellah_mani3.Audio556425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.abdellah_mani3.Audio556425.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }


        // Runs before the service connects, so the controls first show the disabled state;
        // onServiceConnected calls this again with the real state.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning from the background: an EXPANDED status means the expanded list may be stale,
        // so it is expanded again; a SAVED status reloads the file, accepting it if under one day
        // old. Other statuses do nothing here.
        if (playlistExpandable) {
            // Ad state is reset before the list is refreshed.
            AdManager.reset();

            PlaylistStatus status = Audio556425_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and player state are written on every pause so a later
        // refreshPlaylistAdapter can scroll back.
        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only expandable lists are written to the JSON file; a save or expansion already running
        // takes care of writing, so another is not queued.
        if (playlistExpandable) {
            if (!Audio556425_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stops any running cache reconciliation; cancel(true) also interrupts the background
        // thread.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding when bound or binding. The service keeps running if it was started with
        // startService.
        if (serviceBound || serviceBinding) {
            // Must precede clearing the flags; the flags decide in onStart whether to bind again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes setTrackTitle and updatePlaybackUi look them up again; a
        // null seekBar also ends the progressUpdater chain on its next run.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears the deferred flag, since the menu item may be
        // gone by the next start.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A lookup that outlives the activity would post into dead dialogs, so it is cancelled and
        // the pending item forgotten.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingAudioItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved only when a lookup is running; onCreate treats its presence as a reason to reload
        // the list with max age 0.
        if (pendingAudioItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is visible, because
        // trackInfoView exists only after onCreateDialog has inflated it.
        if (showingTrackInfo && trackInfoView != null) {
            View info = trackInfoView.findViewById(R.id.scrollview);
            if (info != null) {
                trackInfoScrollY = info.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The bottom title is saved so onCreate can show it before the service reconnects.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager to read Audio556425_playlist.json, rejecting it when older than
     * maxAgeMillis; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on
     * playlistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.selratia.abdellah_mani3.Audio556425.PlaylistManager.action.LOAD", null, this, Audio556425_PlaylistManager.class);
        loadIntent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.FILENAME", "Audio556425_playlist.json");
        loadIntent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The playlist travels to the manager through its static setCurrentPlaylist, so that must be
     * called before startService queues the save action.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.selratia.abdellah_mani3.Audio556425.PlaylistManager.action.SAVE", null, this, Audio556425_PlaylistManager.class);
        saveIntent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.FILENAME", "Audio556425_playlist.json");
        Audio556425_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager with an empty list carrying the same id, modes and owner as the
     * resource-built list, then passes the resource ids of the four parallel arrays so the manager
     * fills in the tracks and, with SAVE_AFTER_EXPANDING true, writes the file. The spinner stops
     * on PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.selratia.abdellah_mani3.Audio556425.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio556425_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio556425/playlist_999355_841869_556425";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio556425_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio556425_track_files);
        expandIntent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio556425_track_titles);
        expandIntent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio556425_track_descriptions);
        expandIntent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio556425_track_types);
        expandIntent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.FILENAME", "Audio556425_playlist.json");
        expandIntent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the new list, then scrolls to the
     * index savePlaybackState stored under listIndex. Autoplay runs only when both a list and the
     * service are present. Example: autoPlayIndex 3 with the service stopped plays track 3; paused
     * on a matching list leaves it paused; playing does nothing; in every case the index resets to
     * -1. Without a service, the pending index waits for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio556425));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int firstShowingIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstShowingIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayIndex);
                } else if (audioService.isPaused()) {
                    if (!sameList) {
                        playTrack(autoPlayIndex);
                    }
                }
                autoPlayIndex = -1;
            } else if (pendingAutoPlay) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!sameList) {
                        playTrack(0);
                    }
                }
            } else {
                // Nothing was pending, so pendingAutoPlay need not be cleared.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    /**
     * Moves the local cursor, hands the whole list to the service with resume position 0 and cache
     * off, then sends the service's play action with TRACK_INDEX. startService keeps the service
     * alive past an unbind. When not bound it binds again so onServiceConnected refreshes the
     * controls; when bound, updatePlaybackUi runs at once. A missing adapter item or a null
     * service leaves only the cursor changed.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(index);
        }
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setCacheEnabled(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.selratia.abdellah_mani3.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes updatePlaybackUi rewrite the title with the
                // new now-playing text.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Named preferences file shared by the REPEAT_MODE and PLAYLIST_MODE keys, separate from the
     * activity preferences used by savePlaybackState.
     */
    private static final String PREF_FILENAME = "com.selratia.abdellah_mani3.AudioActivity";

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, to the local list and to the indicator, then persists its
     * enum name with a synchronous commit. An empty or null message shows no toast, which is how
     * the options menu path stays silent.
     */
    private void updateRepeatIndicatorAndSave(Playlist.RepeatMode repeatMode, String text) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Reorders the local list when shuffling is turned on. The service's list gets the mode too,
     * and is shuffled itself only when there is no local list or the two lists differ in order;
     * switching to SEQUENTIAL just records the mode. The choice is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored enum name, defaulting to OFF's name when the key is missing; the fallbacks
     * to the playlist, the service and OFF are reached only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode: the stored PLAYLIST_MODE name wins, defaulting to SEQUENTIAL, with
     * the same fallback chain when there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Records the first fully visible row, using 0 when none is fully visible (NO_POSITION), so
     * refreshPlaylistAdapter can scroll back to it; player state and current index are added only
     * when a list exists.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int firstCompletelyVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstCompletelyVisibleIndex == RecyclerView.NO_POSITION) {
            firstCompletelyVisibleIndex = 0;
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstCompletelyVisibleIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean showShareAction = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced onto the toolbar with its icon; otherwise it is removed from
        // the inflated menu.
        if (showShareAction) {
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

        // The refresh item is kept only for expandable lists. startRefreshAnimation may have run
        // before the menu existed and left startProgressWhenReady set, so the spinner starts here
        // instead.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the stored shuffle mode each time the menu opens; any
        // mode other than SEQUENTIAL maps to the on entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu playlistModeMenu = item.getSubMenu();
            if (playlistModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem modeItem = playlistModeMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatModeMenu = item.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                // Starts from the off id, so a mode not listed keeps the off entry checked.
                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = repeatModeMenu.findItem(repeatModeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        switch (id) {
            // The scroll position is saved first so the rebuilt list can return to it once
            // PLAYLIST_EXPANDED refreshes the adapter.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                result = true;
                break;

            // Always answers with the no-current-track toast; nothing scrolls.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;
                break;


            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            // Prefers the service's now-playing text wrapped in listening_to (skipped when it is
            // the no_track placeholder), followed by the track URI when the current item is a URL.
            // Without a service track, the local current item is described; if both give nothing,
            // the app label fills listening_to.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabels.getLabel(this, defaultTitleRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;

            // Shuffle entries leave result false, so the superclass also receives the selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat entries act only once a playlist exists; otherwise the selection falls
            // through to the superclass.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    result = true;
                    updateRepeatIndicatorAndSave(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    result = true;
                    updateRepeatIndicatorAndSave(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    result = true;
                    updateRepeatIndicatorAndSave(Playlist.RepeatMode.OFF, null);
                }
                break;
        }
        // Items this switch did not claim go to the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen, by
     * matches and not by instance. Transport buttons and broadcasts check this first.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Every entry uses the track position as its item id and the action constant as its group
        // id, which onContextItemSelected relies on. The ringtone entry also needs telephony; a
        // row whose item is null still gets a generic header.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set by populateContextMenu; -1 belongs to menus
        // this activity did not build.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent shareIntent = null;

        switch (item.getGroupId()) {
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Storing the item before showDialog matters: onPrepareDialog reads
                        // pendingAudioItem to start the lookup.
                        pendingAudioItem = audioItem;
                        showDialog(ID_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    // Two permission steps run in order: write-settings first (via the settings
                    // screen, result code 50), then external storage; each step resumes the next
                    // from its callback.
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(CONTEXT_MENU_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, position);
                    }
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(CONTEXT_MENU_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(CONTEXT_MENU_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, position);
                    }
                }
                break;

            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppLabels.getLabel(Audio556425.this, defaultTitleRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Audio556425.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Builds a play intent for AudioService with the track, player type, playlist id,
            // manager prefix and title, and a separate load intent so the service can reload the
            // playlist file. Each PendingIntent gets its own IdGenerator request code because
            // PendingIntents that differ only in extras would otherwise resolve to the same one.
            // The cache service fires the play intent after downloading, either through its bound
            // instance or through a DOWNLOAD start intent with AUTOPLAY.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        final Playlist thisPlaylist = playlist;
                        final String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.selratia.abdellah_mani3.audio.action.PLAY", null, Audio556425.this, AudioService.class);
                        playIntent.putExtra("com.selratia.abdellah_mani3.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.selratia.abdellah_mani3.extra.PLAYER_TYPE", 0);
                        if (thisPlaylist != null) {
                            playIntent.putExtra("com.selratia.abdellah_mani3.extra.PLAYLIST_ID", thisPlaylist.id);
                        }

                        playIntent.putExtra("com.selratia.abdellah_mani3.extra.PLAYLIST_MANAGER_PREFIX", Audio556425_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.selratia.abdellah_mani3.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio556425_PlaylistManager.createLoadIntent(Audio556425.this, "Audio556425_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(Audio556425.this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.selratia.abdellah_mani3.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent pendingAudioServiceIntent = PendingIntent.getService(Audio556425.this, requestCode, playIntent, 0);
                        if (pendingAudioServiceIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingAudioServiceIntent);
                            } else {
                                Intent startServiceIntent = new Intent("com.selratia.abdellah_mani3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startServiceIntent.putExtra("com.selratia.abdellah_mani3.extra.FROM_URI", audioItem.uri);
                                startServiceIntent.putExtra("com.selratia.abdellah_mani3.extra.AUTOPLAY", true);
                                startServiceIntent.putExtra("com.selratia.abdellah_mani3.extra.AUTOPLAY_INTENT", pendingAudioServiceIntent);
                                startService(startServiceIntent);
                            }
                        } else {
                            Toast.makeText(Audio556425.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Live streams and non-downloadable items are never queued for download.
            case CONTEXT_MENU_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent startServiceIntent = new Intent("com.selratia.abdellah_mani3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startServiceIntent.putExtra("com.selratia.abdellah_mani3.extra.FROM_URI", audioItem.uri);
                                startServiceIntent.putExtra("com.selratia.abdellah_mani3.extra.AUTOPLAY", false);
                                startService(startServiceIntent);
                            }
                        }
                    }
                }
                break;

            // Cancelling requires the bound cache service; without it the selection is still
            // reported as handled.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Play and stream entries both go through playTrack, which always streams since cache
            // use is turned off there.
            case CONTEXT_MENU_PLAY:
                playTrack(position);
                break;

            case CONTEXT_MENU_STREAM:
                playTrack(position);
                break;

            // Pausing only applies when the service holds this playlist and the row is its current
            // track, so a pause on another row does nothing.
            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setCacheEnabled(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setCacheEnabled(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // For the service's current track the player seeks to 0 and the cached progress
            // resets; for any other row only the cached progress resets. The list redraws only
            // when something was reset.
            case CONTEXT_MENU_STOP_AND_RESET:
                if (audioService != null && playlist != null) {
                    boolean resetSeekbar = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setCacheEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        resetSeekbar = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        resetSeekbar = true;
                    }
                    if (resetSeekbar) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Removes the item's cached file, through the bound cache service or by starting it
            // with a DELETE intent.
            case CONTEXT_MENU_CLEAR_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent startServiceIntent = new Intent("com.selratia.abdellah_mani3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startServiceIntent.putExtra("com.selratia.abdellah_mani3.extra.FROM_URI", audioItem.uri);
                            startService(startServiceIntent);
                        }
                    }
                }
                break;


            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the selection as consumed, even when its guards
        // skipped the action.
        return true;
    }

    /**
     * Remembers the action and track so the permission callbacks can finish it. The menu constant
     * doubles as the permission request code, which is how onRequestPermissionsResult picks the
     * ringtone type. With a rationale to show, the request waits for OK in a dialog; cancel,
     * dismiss or negative clears the pending pair. When storage is already granted the sound is
     * set immediately and the pending pair cleared.
     */
    private void checkStoragePermissionThenSet(final int menuItemId, final int trackIndex) {
        pendingPermissionCode = menuItemId;
        pendingPermissionIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio556425.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio556425.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuItemId);
            }
        } else {
            switch (menuItemId) {
                case CONTEXT_MENU_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionCode = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * One listener serves both buttons; its which argument tells positive from negative.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * grantResults is empty when the request was interrupted, which the length check treats as a
     * denial. The pending pair is cleared whatever the outcome, including for request codes passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case CONTEXT_MENU_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case CONTEXT_MENU_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * -1 in either field means no ringtone action is waiting for a permission result.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionIndex = -1;

    /**
     * OK opens the system write-settings page for this package with request code 50, which
     * onActivityResult matches; any other answer clears the pending pair.
     */
    private void requestWriteSettingsPermission(int menuItemId, int trackIndex) {
        pendingPermissionCode = menuItemId;
        pendingPermissionIndex = trackIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selratia.abdellah_mani3"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    private boolean canWriteSettings() {
        // Before Android M apps could write system settings without this runtime grant, so the
        // check passes there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }


    /**
     * Clears the task and pending item first, so a later save does not restart the lookup, then
     * posts the dialog swap through the handler: the progress dialog is removed, the fields
     * filled, the scroll reset to the top and the info dialog shown.
     */
    private void fetchTrackInfo(final AudioItem item, final ShoutcastInfo metaInfo) {
        metadataTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ID_GETTING_TRACK_INFO);
                    populateTrackInfo(item, metaInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_TRACK_INFO);
                }
            });
        }
    }

    /**
     * With status info, a non-empty song title is appended after a blank line: title "Station" and
     * song "Tune" give "Station", a blank line, then "Tune". The status block lists online state,
     * listeners, peak, maximum and bitrate on separate lines. The empty() instance is compared by
     * reference and handled like null. Artist, album and year are always blanked, so those rows
     * stay hidden.
     */
    private void populateTrackInfo(AudioItem item, ShoutcastInfo metaInfo) {
        if (metaInfo != null && metaInfo != ShoutcastInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (metaInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + metaInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A serverStatus of 0 reports the stream offline. Any other value reports it online.
            trackInfoShoutcast = getString(metaInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                    getString(R.string.metadata_current_listeners, metaInfo.currentListeners, metaInfo.uniqueListeners) + lineSep +
                    getString(R.string.metadata_peak_listeners, metaInfo.peakListeners) + lineSep +
                    getString(R.string.metadata_max_listeners, metaInfo.maxListeners) + lineSep +
                    getString(R.string.metadata_bitrate, metaInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    /**
     * True for a non-null URI that differs from the last stream whose lookup failed; that stream
     * is then shown with empty info instead of being queried again.
     */
    private boolean isNewTrack(String url) {
        return url != null && !url.equals(lastBadHtml);
    }


    /**
     * Runs once per id until removeDialog discards the instance. The info view is kept in
     * trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
     * offset; OK and cancel both clear showingTrackInfo so the dialog is not restored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case ID_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Cancelling the spinner cancels the running lookup and forgets the pending item; with
            // no task running the dialog just closes.
            case ID_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingAudioItem = null;
                            removeDialog(ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog, so the rows are filled from the saved fields each time,
        // including after recreation. Each optional section is a heading, a divider and a text
        // view, all shown when the value is non-empty and all hidden otherwise.
        if (id == ID_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is restored after layout through post, because before layout the
                    // content height is unknown and scrollTo would clamp to 0; it is only
                    // attempted when a description exists.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == ID_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the lookup. Live streams query their status
            // page, assets read the file metadata, and other URIs go through UrlMetadataTask.
            // Every path ends in fetchTrackInfo.
            final AudioItem work = pendingAudioItem;
            // A null pending item, for example after the lookup already finished, just dismisses
            // the spinner below.
            if (work != null) {
                if (work.type.isLiveStream()) {
                    // Only a stream that is not the last failed one is queried over HTTP; a repeat
                    // falls through to empty info at once.
                    if (isNewTrack(work.uri)) {
                        pendingAudioItem = work;
                        HttpMetadataTask httpTask = new HttpMetadataTask(new HttpMetadataTask.Callback() {
                            @Override
                            public void onComplete(ShoutcastInfo info) {
                                if (info == null) {
                                    // remember the stream whose status page could not be read
                                    lastBadHtml = work.uri;
                                }
                                fetchTrackInfo(work, info);
                            }
                        });
                        metadataTask = httpTask;
                        httpTask.execute(work.uri);
                        // Returns here so fetchTrackInfo runs only from the task's callback, not
                        // also from the line below.
                        return;
                    }
                    fetchTrackInfo(work, ShoutcastInfo.empty());
                } else {
                    pendingAudioItem = work;

                    final MetadataTask.Callback callback = new MetadataTask.Callback() {
                        @Override
                        public void onComplete(ShoutcastInfo info) {
                            fetchTrackInfo(work, info);
                        }
                    };

                    // Asset URIs are relative to the playlist folder: folder "music" and uri
                    // "a.mp3" open "music/a.mp3"; an empty or null folder leaves the uri as is.
                    if (work.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        metadataTask = assetTask;
                        try {
                            String uri = work.uri;
                            String assetFolder = playlist.folder;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                uri = assetFolder + "/" + uri;
                            }
                            assetTask.execute(getAssets().openFd(uri));
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            metadataTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        fetchTrackInfo(work, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        UrlMetadataTask urlTask = new UrlMetadataTask(callback);
                        metadataTask = urlTask;
                        urlTask.execute(work.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(ID_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen. When the grant is now present and an action is
        // pending, the storage step continues; otherwise the pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionIndex != -1) {
                    checkStoragePermissionThenSet(pendingPermissionCode, pendingPermissionIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony; only a phone type of NONE hides the
        // ringtone entry and blocks setting a ringtone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid position, a non-stream item,
     * and telephony for ringtones only; each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
     * reports back through SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.selratia.abdellah_mani3.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.selratia.abdellah_mani3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.selratia.abdellah_mani3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio556425.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts and the parentheses when all
     * are empty, then adds the URI for URL tracks. For example, "Song", "", "Band", "2001" gives
     * "Song (Band, 2001)". Without a title the URI alone is used. The result is wrapped in
     * listening_to; with nothing to describe, even for a null item, it is empty.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                text = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // Empty text stays empty rather than becoming an empty listening_to message, so callers
        // can detect it and fall back to the app label.
        String message = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return message;
    }


    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play always hands this screen's list to the service and starts the current index, so
            // pressing play switches the service away from any other playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.selratia.abdellah_mani3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.selratia.abdellah_mani3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next are sent to the service only when it plays this list;
                // otherwise they move the local cursor and redraw the rows without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE from the stored mode and confirms with a
                // toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap, with a
                // toast for each.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        updateRepeatIndicatorAndSave(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        updateRepeatIndicatorAndSave(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        updateRepeatIndicatorAndSave(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The menu item exists only after onCreateOptionsMenu, so an early request is remembered in
     * startProgressWhenReady and replayed there.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem == null) {
            startProgressWhenReady = true;
            return;
        }
        MenuItemCompat.expandActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }


    /**
     * On connect: takes the service from the binder, refreshes the controls and blinks the time
     * when paused on this list. A service list that matches replaces the local one, so both
     * screens share one instance; an empty or null service list receives the local list instead. A
     * pending autoplay index then plays if the service is stopped, or paused on a different list;
     * a pendingAutoPlay flag plays track 0. Mode indicators are refreshed last.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        // From here on the activity and the service edit the same Playlist object,
                        // so cursor moves in either are seen by both.
                        playlist = serviceList;
                        audioService.resumePosition = 0;
                        audioService.setCacheEnabled(isCacheEnabled());
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setCacheEnabled(isCacheEnabled());
                }

                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // On connect the cache service switches to the shared audio_cache.dat file and folds
            // this screen's own cache file into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio556425_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoTask = null;
        }
    };


    private int lastRotation = -1;

    /**
     * The seek bar is enabled only while the service holds this playlist. With a track, its
     * maximum is the duration, its progress the current position (0 when the service reports -1),
     * and a one-second progressUpdater chain starts while playing. Otherwise everything resets to
     * 0:00, the no_track title, the play button and no blinking, and the rows redraw.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view was dropped, no title was recorded,
                    // or the placeholder is showing, so an error message set by a broadcast is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String s = null;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        s = TimeFormat.format(currentPosition);
                        setCurrentTime(s);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                        setCurrentTime(s);
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        s = TimeFormat.format(totalTime);
                        setTotalTime(s);
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call; only changes made by the
                // user seek, and only while the service plays this list, though the time label
                // updates either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(formatTime(progress));
                            }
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reschedules itself every second while the service is playing and stops once it is not; a
     * null seekBar, set in onStop, ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    String s = null;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        s = formatTime(currentPosition);
                        setCurrentTime(s);
                    } else {
                        seekBar.setProgress(currentPosition);
                        s = "0:00";
                        setCurrentTime(s);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
            }
        }
    };

    private static String formatTime(int position) {
        return TimeFormat.format(position);
    }

    /**
     * true means the pause button shows and play hides; it is forced to false unless the service
     * holds this playlist, so another list's playback shows play here.
     */
    private void setPlayPauseVisible(boolean visible) {
        visible = visible && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!visible) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!visible) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Each tick flips the current-time label between visible and invisible, so a paused position
     * blinks; BlinkTimer decides the timing.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (progressVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                progressVisible = !progressVisible;
            }
        }
    });

    private void startBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * The label is left visible after stopping, so a blink cannot leave it hidden; nothing is done
     * before the label has been looked up.
     */
    private void stopBlink() {
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used when the service stops: the bar and the current time return to zero while the total
     * time is kept.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean progressVisible = false;

    /**
     * -1 means no autoplay request from the launching intent.
     */
    private int autoPlayIndex = -1;

    private boolean pendingAutoPlay;

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Brings the service's playlist in line with a freshly loaded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                if (!serviceList.isSameInstance(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private boolean cachedFileExists(String path) {
        // Requires the bound cache service to map a cached name to a file path; no service, a null
        // or an empty name all count as missing.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Always false, so every setCacheEnabled call in this class turns caching off.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * SHUFFLE tints the icon with the accent colour; SEQUENTIAL and any other mode restore the
     * shuffle icon in the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon. The
     * later setColorFilter call in the ALL_TRACKS case replaces the earlier one, leaving the
     * accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp ));
                    view.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is created and reused, so repeated taps replace the shown text instead of queueing
     * one toast after another.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    private MenuItem refreshMenuItem;

    /**
     * statusText mirrors whatever title is shown; it is saved in instance state and consulted by
     * the receivers to tell a real title from the no_track placeholder.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Null means the next setTrackTitle looks the view up again; playTrack and onStop clear it to
     * force that.
     */
    private TextView trackTitleView;

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Broadcasts are ignored unless the service plays this screen's list, so another playlist's
     * playback cannot move these controls. STATE_CHANGED maps each state to button, blink and seek
     * bar changes and then redraws the rows; POSITION_CHANGED moves the bar; ERROR puts the
     * message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.selratia.abdellah_mani3.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.selratia.abdellah_mani3.extra.STATE");
                // The state arrives as the enum name, so valueOf turns it back into
                // AudioService.State.
                AudioService.State state = AudioService.State.valueOf(sState);
                switch (state) {
                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        stopBlink();

                        // A stopped player blanks a real title but keeps the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();

                        setPlayPauseVisible(true);
                        stopBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlink();
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selratia.abdellah_mani3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.selratia.abdellah_mani3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                }
            } else if ("com.selratia.abdellah_mani3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.selratia.abdellah_mani3.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track placeholder; while stopped with a real title
                // shown, non-empty text is blanked instead, matching the Stopped branch above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.selratia.abdellah_mani3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.selratia.abdellah_mani3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.selratia.abdellah_mani3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private boolean cacheBound;

    private AudioCacheTask cacheTask;

    /**
     * Brings each track's cache record in line with the disk and the player, off the main thread.
     * A kept entry whose file is gone, or with no cache access, loses keep; a DOWNLOADED entry
     * either gains keep or drops to NONE. With Wi-Fi a QUEUED downloadable track starts
     * downloading. PLAYING or STREAMING entries that are not the service's current item of this
     * list become STOPPED, while that current item is marked STREAMING, PLAYING or PAUSED. The
     * result says whether anything changed.
     */
    final class AudioCacheTask extends AsyncTask {

        Audio556425 activity;


        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // hasCacheAccess comes from App.isOnline and gates whether cached files are
                // trusted to stay kept.
                boolean hasCacheAccess = App.isOnline();
                boolean hasWiFiAccess = NetworkState.hasWifiAccess();
                if (activity.audioService != null) {
                    boolean isActiveAudioPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // The empty item stands in when the service plays another list, so isSameAs
                    // below is never true for these rows.
                    AudioItem serviceAudioItem = isActiveAudioPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked once per track, so cancel(true) from onStop ends the loop
                        // between tracks.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isServiceAudioItem = audioItem.isSameAs(serviceAudioItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    if (!hasCacheAccess || !activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setKeep(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (!hasCacheAccess || !activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    } else {
                                        activity.audioCacheService.setKeep(uri, true);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                if (hasWiFiAccess && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (!isActiveAudioPlaylist || !isServiceAudioItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            if (isActiveAudioPlaylist && isServiceAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the keep and downloaded rules apply; no playback
                    // status is written.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    if (!hasCacheAccess || !activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setKeep(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (!hasCacheAccess || !activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    } else {
                                        activity.audioCacheService.setKeep(uri, true);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows redraw only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Both ringtone outcomes are received but currently produce no visible feedback.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selratia.abdellah_mani3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.selratia.abdellah_mani3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's answers: a load or expansion replaces the list with the manager's
     * static current playlist under the stored modes, syncs the service and refreshes the adapter
     * and indicators. A load that fails leads to an expansion; an expansion error only stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selratia.abdellah_mani3.Audio556425.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it reflects whether the service was on
                // the old list or had none at all.
                boolean isActiveAudioPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // The stored modes override whatever the file held, so the user's latest shuffle
                // and repeat choices apply to the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio556425_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    // The loaded list is written back at once, with the stored modes and the
                    // synced index.
                    savePlaylist();
                    if (isActiveAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.selratia.abdellah_mani3.Audio556425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file, for example one older than the max age, so the list is rebuilt
                // from resources.
                expandPlaylist();
            } else if ("com.selratia.abdellah_mani3.Audio556425.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isActiveAudioPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio556425_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    if (isActiveAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no list.
                stopRefreshAnimation();
            } else if ("com.selratia.abdellah_mani3.Audio556425.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selratia.abdellah_mani3.Audio556425.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sStatus = intent.getStringExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.STATUS");

                if (sStatus != null) {
                    // The status arrives as an enum name; only ERROR_EXPANDING needs a reaction,
                    // because it is the only case that started the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Context menu group ids; populateContextMenu and onContextItemSelected use them, and
     * checkStoragePermissionThenSet reuses the first three as permission request codes.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;

    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_STREAM = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_STOP_AND_RESET = 18;
    private static final int CONTEXT_MENU_CLEAR_CACHE = 19;


    /**
     * Dialog ids for showDialog; they share values with the menu groups above but live in a
     * separate id space.
     */
    private static final int ID_TRACK_INFO = 2;
    private static final int ID_GETTING_TRACK_INFO = 3;
}
