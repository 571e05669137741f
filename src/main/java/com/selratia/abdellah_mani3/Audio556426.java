/*
 * Runs an audio playlist screen: it builds or requests a playlist, shows it in a RecyclerView and
 * sends play, pause, stop, previous, next, shuffle and repeat commands to a bound AudioService as
 * intents. Loading, expanding and saving the playlist happen in Audio556426_PlaylistManager, which
 * reports back through local broadcasts that PlaylistManagerReceiver handles. Player state comes
 * back through AudioServiceReceiver and drives the seek bar, time labels, title and play/pause
 * buttons. The playlist field is shared by the activity, the adapter and, when the items match,
 * the service, so replacements go through syncServicePlaylist and updateAdapter. Binding and
 * receiver registration happen in onStart and are undone in onStop, and context menu groups lead
 * to sharing, track info dialogs, ringtone setting behind a two-step permission flow, and cache
 * downloads.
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
 * Activity that is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener; updateAdapter passes this object to the PlaylistAdapter three times, once
 * for each of those roles.
 */
public class Audio556426
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one helper serves every instance of the screen; isParentReachable asks it whether
     * the parent is reachable, passing this activity and the key "material".
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    // Activity stuff.
    private LocalBroadcastManager localBroadcastManager = null;

    /**
     * Registered in onStart and unregistered and set to null in onStop. A null value means it is
     * not registered, which keeps onStart from registering a second copy.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives the service's state, position, title, track and error broadcasts between onStart
     * and onStop, and is null outside that span.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Receives the playlist manager's loaded, not-loaded, saved, expanded and error broadcasts,
     * following the same register-on-start, null-on-stop rule as the other receivers.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * onStop cancels this background cache check with interruption and clears the reference, so a
     * finished or cancelled task is never reused.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Set only when onToolbarSwatchReady gets a swatch other than -1, and then painted as the
     * background of the music controls layout.
     */
    private int toolbarSwatchColor;
    /**
     * -1 marks the label resource as unset; onCreate fills it from AppLabels, and the share paths
     * use it when they have no track text.
     */
    int appLabelRes = -1;
    /**
     * ARGB white at alpha 0xDF; applyThemeColors replaces it with the theme's toolbar text color
     * or with a color passed in.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off. applyThemeColors derives
     * it from toolbarTextColor through the toolbar theme's secondary color.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Track index from the "AutoPlayTrack" intent extra, with -1 for none. updateAdapter or
     * onServiceConnected, whichever first finds both playlist and service ready, uses it once and
     * then resets it to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * When true, the first of updateAdapter or onServiceConnected that has both a playlist and a
     * service starts track 0 and then clears the flag.
     */
    private boolean autoPlayPending;

    /**
     * True from bindService until onServiceConnected or onStop. Together with serviceBound it
     * stops onStart and playTrack from binding a second time while a connection is pending.
     */
    private boolean serviceBinding = false;
    /**
     * Set by onServiceConnected and cleared by onStop and onServiceDisconnected; playTrack binds
     * only when this is false.
     */
    private boolean serviceBound = false;
    /**
     * Service instance taken from the binder in onServiceConnected. It stays null until the first
     * connection, so nearly every caller checks it before use.
     */
    private AudioService audioService;
    /**
     * Cache service reached through cacheServiceConnection. When it is null, the download and
     * delete paths fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Feature switches for the context menu and options menu. Each is read before an item is added
     * or an action is run, so setting one to false hides the entry and also ignores its selection.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * True when the track type and file resources name sources that the playlist manager must
     * expand. It selects the load, expand and save paths in onCreate, onRestart and onStop, and
     * survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved across recreation so
     * the menu stays the same after rotation.
     */
    private boolean needRefreshAction;
    /**
     * Holds a request to show refresh progress that arrived before the menu item existed.
     * onCreateOptionsMenu carries it out, and show or hide clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Set when a configuration-change instance is retained and cleared on the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Refresh menu item kept so showRefreshAction and hideRefreshAction can expand or collapse its
     * action view; it is null when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the track info dialog is up; the dialog's OK button and cancel listener clear it,
     * and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved before rotation and put back with a posted
     * scrollTo once the dialog is laid out, and it is reset to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * Text for each section of the info dialog, saved in and restored from the instance state so a
     * dialog rebuilt after rotation shows the same content; an empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Blinks the current time while the player is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Runs on each tick of the pause blink timer and alternates the current-time label between
        // shown and hidden.
        public void run() {
            if (timeCurrentView != null) {
                // blinkVisible starts false, so the first tick hides the label and the second
                // shows it again; stopBlink makes the label visible whatever the phase.
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Flips after every tick, so each call reverses what the previous call did.
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds the activity, which is
     * the main thread. Metadata callbacks post their dialog and toast work through it.
     */
    private final Handler handler = new Handler();

    /**
     * View references looked up lazily by the setters. onStop sets trackTitleView and seekBar to
     * null, so they are looked up again after the screen comes back.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Display rotation captured in onCreate; -1 means it has not been read.
     */
    private int lastRotation = -1;

    // Ringtone and share task stuff.
    private Toast toast = null;
    /**
     * Item whose metadata is being fetched. It stays non-null while the progress dialog is up and
     * is saved as a Parcelable, so after recreation onCreate treats the screen as busy and
     * onPrepareDialog can restart the fetch.
     */
    AudioItem gettingTrackItem;
    /**
     * Running metadata task. onDestroy and the progress dialog's cancel listener cancel it, and
     * the completion and failure paths clear it.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch failed; isNewTrack compares against it to
     * avoid retrying that stream. The failure callback writes it, and volatile makes that write
     * visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) and track waiting on a permission result;
     * both go back to -1 once the flow ends, whether the permission was granted, denied or
     * cancelled.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    // (Pseudo)activity state.
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Current playlist shown in the list. It is replaced when the manager broadcasts a loaded or
     * expanded playlist, or by the service's own instance when the two match on connect.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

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
    protected boolean isParentReachable() {
        // Asks the shared helper whether a parent screen is reachable, passing this activity and
        // the "material" key.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio556426_activity_title);
    }

    @Override
    protected void setContentView() {
        // Inflates the layout that holds the recycler, the music controls stub and the content ad
        // layout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores the saved dialog and status state, reads the autoplay
     * extra, and then either requests the playlist from the manager or builds it from static
     * resources. It finishes by setting the stream type, showing the ad, recording the rotation
     * and applying theme colors.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio556426_activity_title);

        // The controls come from a ViewStub. NO_ID lets the inflated root keep the id from its own
        // layout, and if inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because setPlayButtonsVisible toggles them often;
        // the other buttons only need their listener. Every button is optional in the layout,
        // hence the null checks.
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not resize the view itself, so item updates
        // skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means unset. The app label resource from AppLabels is used in share text.
        if (appLabelRes == -1) {
            appLabelRes = AppLabels.getDefaultLabelRes(this);
        }

        // Becomes true when the info dialog was showing or a metadata fetch was pending before
        // recreation. It forces a playlist refresh with a maximum age of 0 below.
        boolean updating = false;
        if (savedInstanceState != null) {
            // Restore the activity state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            updating = showingTrackInfo;
            // The restore keys here must match those written in onSaveInstanceState, or the value
            // silently comes back null or false.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                updating = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restores the status line right away, so a title or error message survives rotation
            // before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to -1, meaning no autoplay, when the launching intent has no
            // "AutoPlayTrack" extra.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Autoplay of the first track is off on each creation unless it is switched on later.
        autoPlayPending = false;

        // Only one playlist manager runs at a time. If it is already loading or expanding, its
        // broadcasts deliver the playlist and no new load is started.
        if (!Audio556426_PlaylistManager.isLoadingOrExpanding(this)) {
            // Read the track list resources.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio556426_track_types, R.array.Audio556426_track_files);
            // With expandable sources the playlist comes from the manager's file. A normal start
            // accepts a cached copy up to DateUtils.DAY_IN_MILLIS (86,400,000 ms) old; if the info
            // dialog was open, the maximum age is 0.
            if (playlistExpandable) {
                // There are playlist sources.
                // Retrieve the list (from cache if allowed).
                needRefreshAction = true;
                // A cached playlist up to a day old is reused. Passing 0
                // when a dialog is open or being fetched asks for an immediate refresh.
                loadPlaylist(!showingTrackInfo && !updating ? DateUtils.DAY_IN_MILLIS : 0L);
            }

            else {
                // The playlist is just the static resources.
                // Read it and load the adapter.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same fixed id that expandPlaylist gives its playlist, so static and expanded
                // playlists for this screen share one id.
                builder.id = "Audio556426/playlist_999355_841869_556426";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(
                        this,
                        R.array.Audio556426_track_files,
                        R.array.Audio556426_track_titles,
                        R.array.Audio556426_track_descriptions,
                        R.array.Audio556426_track_types);
                // Shuffle and repeat come from the saved preferences through getShuffleMode and
                // getRepeatMode, so a static playlist starts in the user's last chosen modes.
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                // The static playlist is ready at once, so the adapter is filled here; expandable
                // playlists instead reach updateAdapter through the PLAYLIST_LOADED broadcast.
                playlist = tracksBuilder.build();
                updateAdapter();
            }
        }

        else {
            // A load or expansion is already running.
            if (savedInstanceState == null) {
                // A playlist may have been added without an update.
                // Check whether we have resources for it.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio556426_track_types, R.array.Audio556426_track_files);
                // On a fresh start with a manager already busy, the refresh item is kept only when
                // the resources are expandable; after recreation the saved flag is left as it was.
                needRefreshAction = playlistExpandable;
            }

            // While the manager is expanding, progress is shown on the refresh item, or queued
            // through startProgressWhenReady if the menu is not built yet.
            if (Audio556426_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set audio stream type.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Shows a content ad in the layout's ad container; onDelayedAdLoad repeats this call
        // later.
        AdManager.showContentAd(this, adLayout);

        // Save the current rotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // getDefaultDisplay can return null, so the rotation keeps its -1 marker in that case.
            lastRotation = display.getRotation();
        }

        // Set up the theme colors by setting a swatch color of -1.
        applyThemeColors(-1);
    }

    /**
     * Tints the play, pause, previous and next buttons and the title and time labels with the
     * toolbar text color, and the shuffle and repeat indicators with the derived inactive color. A
     * swatchColor of -1 means the text color is read from the toolbar theme; any other value is
     * used as the text color directly.
     */
    private void applyThemeColors(int swatchColor) {

        // Example: onCreate passes -1, so the text color comes from the theme named by
        // R.attr.toolbar_theme; onToolbarSwatchReady passes the palette's text color, which
        // replaces it.
        if (swatchColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute is unset, and the text color keeps its earlier
            // value.
            if (0 != themeId) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeId);
                toolbarTextColor = ThemeUtils.getTextColor(themedContext);
            }
        }
        else {
            toolbarTextColor = swatchColor;
        }

        // inactiveColor starts equal to the text color and is then replaced by the theme's
        // secondary shade when a toolbar theme exists.
        inactiveColor = toolbarTextColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
            inactiveColor = ThemeUtils.getSecondaryColor(themedContext, toolbarTextColor);
        }

        ImageView imgView;
        imgView = (ImageView)findViewById(R.id.play);
        if (null != imgView) {
            imgView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView)findViewById(R.id.pause);
        if (null != imgView) {
            imgView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (null != textView) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (null != textView) {
            textView.setTextColor(toolbarTextColor);
        }
        imgView = (ImageView)findViewById(R.id.prev);
        if (null != imgView) {
            imgView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView)findViewById(R.id.next);
        if (null != imgView) {
            imgView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView)findViewById(R.id.indicator_shuffle);
        // The mode indicators start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to toolbarTextColor when their mode is on.
        if (null != imgView) {
            imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView)findViewById(R.id.indicator_repeat);
        if (null != imgView) {
            imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (null != textView) {
            textView.setTextColor(toolbarTextColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {

        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (null != controlsLayout) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(textColor);
    }


    /**
     * Reads the player type preference, binds to AudioService if neither bound nor binding,
     * registers the three local receivers, and refreshes the now-playing area.
     */
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);
        // Bind to the service if there isn't already an instance.
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a repeated onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;

            Intent intent = new Intent("com.selratia.abdellah_mani3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selratia.abdellah_mani3.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then
            // finishes the setup.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for status notifications from the service.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.abdellah_mani3.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.abdellah_mani3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.abdellah_mani3.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.abdellah_mani3.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.abdellah_mani3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Registered with LocalBroadcastManager, so only broadcasts sent through it inside
                // this process arrive.
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.abdellah_mani3.SetRingtoneService.RINGTONE_SET");
            // The ringtone service reports success and failure through these two actions; the
            // receiver listens for both.
            filter.addAction("com.selratia.abdellah_mani3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // All five manager actions share one receiver, which branches on the action string.
            IntentFilter filter = new IntentFilter("com.selratia.abdellah_mani3.Audio556426.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.abdellah_mani3.Audio556426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.abdellah_mani3.Audio556426.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.abdellah_mani3.Audio556426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.abdellah_mani3.Audio556426.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs at once so the controls match the service; if the service is not connected yet this
        // shows the no-track state, and onServiceConnected calls it again.
        updateNowPlayingUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            // See how far the playlist manager got while we were away.
            PlaylistStatus status = Audio556426_PlaylistManager.getStatus(this);
            // EXPANDED starts another expansion with save; SAVED loads the file with the one-day
            // maximum age; any other status does nothing here.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list scroll position, player state and current index on every pause, so
        // updateAdapter can scroll back later.
        savePlaylistState();
        // Cleared on each pause, so it is true only between a retain call and the next pause.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, adLayout);
    }

    /**
     * Saves the playlist when the manager is idle, cancels the cache task, unbinds from the
     * service, unregisters the receivers, drops cached view references and collapses refresh
     * progress.
     */
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skipping the save while the manager is saving or expanding keeps two writers from
            // using the playlist file at once.
            if (!Audio556426_PlaylistManager.isSavingOrExpanding(this)) {
                // PlaylistManager is not currently modifying the playlist.
                // Save the playlist with the expanded tracks.
                savePlaylist();
            }
        }

        if (cacheStatusTask != null) {
            // cancel(true) also interrupts the background thread, and doInBackground checks
            // isCancelled between items.
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Just unbind from the service.
        if (serviceBound || serviceBinding) {
            // Unbinding does not stop playback started with startService; the service keeps
            // running until it is told to stop.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With these two set to null, the next updateNowPlayingUi finds them again, and a null
        // trackTitleView makes it reload the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action view and clears any queued progress request.
        hideRefreshAction();
    }

    protected void onDestroy() {
        // Cancels any pending metadata fetch so its callback does not post dialog work after the
        // activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        // Drops the service reference; unbinding already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change instance is being retained, then defers to the base
        // class for the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState) {
        // Saves the dialog and metadata state, refresh flags and status text under the keys
        // onCreate reads back.
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            // Written only when a fetch is pending; onCreate treats a missing key as null.
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position before rotating.
        // onPrepareDialog() gets called after onCreate().
        if (showingTrackInfo && trackInfoView != null) {
            View theScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (theScrollView != null) {
                trackInfoScrollY = theScrollView.getScrollY();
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
        outState.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /*
     * Asks the playlist manager to expand the playlist and save it afterwards.
     */
    private void expandPlaylist() {
        // Asks the playlist manager to expand the resource-defined sources into a playlist and
        // save it. The manager's current playlist is first set to a shell carrying only the id,
        // load mode, modes and owner class, and the refresh item then shows progress until
        // PLAYLIST_EXPANDED or an expansion error arrives.
        Intent intent = new Intent("com.selratia.abdellah_mani3.Audio556426.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio556426_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio556426/playlist_999355_841869_556426";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Set before startService, so the shell is in place when the manager handles the EXPAND
        // intent.
        Audio556426_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio556426_track_files);
        intent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio556426_track_titles);
        intent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio556426_track_descriptions);
        intent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio556426_track_types);

        // The same file name is used by loadPlaylist, savePlaylist and the download-and-play load
        // intent, so every path reads and writes one playlist file.
        intent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.FILENAME", "Audio556426_playlist.json");
        intent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Installs the playlist in the adapter, creating the adapter the first time, then scrolls to
     * the saved list index and, if both playlist and service are present, runs any pending
     * autoplay.
     */
    private void updateAdapter() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist so scroll and view
        // holders are kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_audio556426));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the last listIndex (i.e. previous scroll position).
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The index comes from savePlaylistState through getPreferences; 0, the top, is used
            // when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Activate the UI.
        if (playlist != null && audioService != null) {
            // Example: AutoPlayTrack=2 with the service stopped plays track 2. If the service is
            // paused on the same items, nothing starts, but the index still goes back to -1 so it
            // is not retried.
            if (autoPlayIndex >= 0) {
                boolean isSameItems = playlist.matches(audioService.getPlaylist());
                // Activate the player unless (shouldn't be playing)
                if (audioService.isStopped() ||                                 // (player is idle)
                        (audioService.isPaused() && !isSameItems)) {    // (player is paused but has different tracks)
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                boolean isSameItems = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||                                 // (player is idle)
                        (audioService.isPaused() && !isSameItems)) {    // (player is paused but has different tracks)
                    playTrack(0);
                }
            }

            // Cleared only when playlist and service are both present, so the pending start waits
            // for whichever of the two arrives last.
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {

        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    /**
     * Marks the index as current, hands the playlist to the service and starts the service's play
     * action for that index. If the service is not bound yet it also binds with the same intent;
     * otherwise it refreshes the now-playing area.
     */
    private void playTrack(int playlistIndex) {

        // We need to set the playlist index here
        // so that the adapter can make the correct item "bold"
        // before the player is ready.
        if (playlist != null) {
            // Set before the service is ready so the adapter can already show this row as current.
            playlist.setCurrentIndex(playlistIndex);
        }

        // Get the item clicked.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                (AudioItem)adapter.getItem(playlistIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Clears the service's resumePosition and cache switch before each explicit play
                // request.
                audioService.resumePosition = 0;
                audioService.setCacheEnabled(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.selratia.abdellah_mani3.extra.TRACK_INDEX", playlistIndex);
                // startService keeps playback running after the activity unbinds in onStop.
                startService(intent);

                // Bind the service if there is not already a connection.
                trackTitleView = null;  // force lookup
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
        // getPreferences, which holds the list index, player state and current track.
        return getSharedPreferences("com.selratia.abdellah_mani3.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the playlist and the indicator, stores its name for
     * getRepeatMode, and shows toastText when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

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
                // commit writes the preference on the calling thread before returning, so an
                // immediate getRepeatMode reads the new value.
                editor.commit();
            }
        }

        // Menu selections pass null and so show no toast; the indicator button passes a message.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist, reshuffling it when SHUFFLE is chosen. It
     * then sets the mode on the service's playlist, stores the mode's name under PLAYLIST_MODE and
     * updates the icon.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Reshuffle the service playlist only if its order differs.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isNewPlaylist = true;
                if (playlist != null) {
                    // hasSameOrder decides whether the service's playlist needs its own shuffle;
                    // when its order already equals the activity playlist's, for example when both
                    // hold the instance just shuffled, it is not shuffled a second time.
                    isNewPlaylist = !servicePlaylist.hasSameOrder(playlist);
                }
                if (isNewPlaylist) {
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

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reads the stored repeat mode, OFF by default. Falling back to the playlist, then the
     * service, then OFF happens only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defValue = Playlist.RepeatMode.OFF.name();
            String savedValue = prefs.getString("REPEAT_MODE", defValue);
            // valueOf accepts only exact constant names, which setRepeatMode writes with
            // mode.name().
            mode = Playlist.RepeatMode.valueOf(savedValue);
        }

        // valueOf never returns null, so this branch runs only when getPrefs returned null.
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
     * Reads the stored shuffle mode, SEQUENTIAL by default, with the same fallback order as
     * getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String savedValue = prefs.getString("PLAYLIST_MODE", defValue);
            mode = Playlist.ShuffleMode.valueOf(savedValue);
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
     * Stores the first fully visible list position plus the playlist's player state and current
     * index in the activity's private preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1), such as for an empty or unlaid-out list, is stored as 0 so
            // updateAdapter scrolls to the top.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Save the list position and the player state.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state and current track are written only when a playlist exists;
                        // the list index is written in every case.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Gets called when the menu button is pressed.
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        // Inflates the list options, then keeps or removes the share and refresh items according
        // to the feature flags.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Share is forced onto the toolbar as an always-visible action with its own icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for playlists that need it; its reference lets
        // showRefreshAction expand it, and a progress request made before the menu existed is
        // carried out now.
        if (needRefreshAction) {
            // Modify the refresh option item layout.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Without a refresh item the reference is cleared, so show and hide only update
            // startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    // Gets called each time the menu button is pressed.
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check a radio item as required.

        // Shuffle mode.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        // Checks the radio item that matches the stored shuffle and repeat modes each time the
        // menu opens.
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                int id = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // Repeat mode.
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // OFF is the default check; ONE_TRACK and ALL_TRACKS pick their own items.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                    id = R.id.repeat_mode_single;
                } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                    id = R.id.repeat_mode_all;
                }
                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Handle menu item selection.
    public boolean onOptionsItemSelected(MenuItem item) {
        // Get the selected item ID.
        boolean handledIt = false;
        // Handled items return true; anything left with handledIt false goes to the base class.
        int id = item.getItemId();

        if (id == R.id.goto_current_track) {
            // The "go to current track" item shows a "no current track" toast whatever the player
            // state.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handledIt = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before expansion replaces the playlist and
            // updateAdapter scrolls back to it.
            savePlaylistState();
            expandPlaylist();
            handledIt = true;
        } else if (id == R.id.repeat_mode_off) {
            // Repeat changes need a playlist; with none, handledIt stays false and the base class
            // receives the item.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handledIt = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handledIt = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handledIt = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            // Shuffle selections leave handledIt false, so the base class also receives these
            // items after the mode has changed.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.stop) {
            // Stop is sent as an intent to the service's stop action; it counts as handled even
            // without a service.
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handledIt = true;
        } else if (id == R.id.share) {
            // Share text comes from what the service is playing, then from the playlist's current
            // item, then from the app label as a last resort.
            String shareText = "";

            // Get what the service is playing.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // The service's text is skipped when it is empty or equals the "no track" string.
                // Example: title "Song" on a URL item gives the listening_to text for "Song", a
                // space and the item's uri.
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUrl()) {
                    if (shareText.length() > 0) shareText += " ";
                    shareText += currentItem.uri;
                }

            }

            // If nothing is playing, get the current item.
            else if (playlist != null) {
                // A current index of -1 means no item is selected, and the text stays empty.
                int playlistIndex = playlist.getCurrentIndex();
                if (playlistIndex != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
            }

            // Create the share intent.
            if (shareText.length() == 0) {
                // Empty text falls back to the listening_to string filled with the app label
                // chosen in onCreate.
                shareText = getString(R.string.listening_to,
                        AppLabels.getLabel(this, appLabelRes));
            }
            // ACTION_SEND with text/plain lets the system offer any app that accepts shared text.
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sharingIntent);
            handledIt = true;
        }

        // Was it handled here?
        // If not, let parent class handle it.
        return (handledIt) ? true : (super.onOptionsItemSelected(item));
    }

    /**
     * True only when the service is bound, a playlist exists and the service holds a playlist
     * matching it. It gates the receiver's updates, the prev/next routing and the pause button.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }


    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {

        // Do not show the context menu if there is no playlist or item
        if (playlist == null) {
            return;
        }
        // An invalid position produces no entries, leaving the menu empty.
        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6: track info.
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            // Without an item the header falls back to a generic title and no track info entry is
            // added.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Groups 1-4: ringtone, notification sound, alarm sound, share.
        if (ringtoneMenuEnabled) {
            // The ringtone entry appears only on devices that report a phone service; notification
            // and alarm entries do not need one.
            if (hasPhoneService()) {
                menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the track index from the item id and the action from the group id. Groups not listed
     * here, and an id of -1, go to the base class.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {

        int playlistIndex = menuItem.getItemId();
        if (playlistIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int tag = menuItem.getGroupId();
        // Sharing builds text for the chosen row and falls back to the app label; with no playlist
        // or no item a toast explains and nothing is started.
        if (tag == 4) {
            // Share.
            if (shareMenuEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(playlistIndex);
                    String shareText = "";
                    if (item != null) {
                        shareText = buildShareText(item);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelRes));
                        }
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        intent = sharingIntent;
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
        } else if (tag == 6) {
            // Track info.
            if (playlist != null) {
                AudioItem item = playlist.getItem(playlistIndex);
                if (item != null) {
                    // The item is stored before showDialog because onPrepareDialog reads it to
                    // start the metadata fetch.
                    gettingTrackItem = item;
                    // This calls onPrepareDialog().
                    showDialog(DIALOG_ID_GET_TRACK_INFO);
                }
            }
        } else if (tag == 1) {
            if (ringtoneMenuEnabled) {
                // Ringtone, notification and alarm all need the system write-settings permission
                // first; without it the settings screen is requested, and onActivityResult resumes
                // with the storage permission step.
                if (canWriteSettings()) {
                    requestRingtonePermission(1, playlistIndex);
                } else {
                    requestWriteSettings(1, playlistIndex);
                }
            }
        } else if (tag == 2) {
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(2, playlistIndex);
                } else {
                    requestWriteSettings(2, playlistIndex);
                }
            }
        } else if (tag == 3) {
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(3, playlistIndex);
                } else {
                    requestWriteSettings(3, playlistIndex);
                }
            }
        } else if (tag == 11) {
            // Download and play when ready.
            if (playlist != null) {
                AudioItem item = playlist.getItem(playlistIndex);
                // Only downloadable items that are not live streams can be downloaded and then
                // played.
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Fresh request codes from IdGenerator keep each PendingIntent separate;
                    // getService with an equal intent and the same request code would return the
                    // existing PendingIntent instead.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = this.playlist;
                    String trackTitle = item.title;
                    // This play intent is what runs once the download finishes; it carries the
                    // track index, player type, playlist id, manager prefix and, when present, the
                    // title.
                    Intent intent = new Intent(
                            "com.selratia.abdellah_mani3.audio.action.PLAY",
                            null, this, AudioService.class);
                    intent.putExtra("com.selratia.abdellah_mani3.extra.TRACK_INDEX", playlistIndex);
                    intent.putExtra("com.selratia.abdellah_mani3.extra.PLAYER_TYPE", 0);

                    if (null != currentPlaylist) {
                        intent.putExtra("com.selratia.abdellah_mani3.extra.PLAYLIST_ID", currentPlaylist.id);
                    }

                    intent.putExtra("com.selratia.abdellah_mani3.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio556426_PlaylistManager.getActionPrefix());

                    if (null != trackTitle && !trackTitle.isEmpty()) {
                        intent.putExtra("com.selratia.abdellah_mani3.extra.TITLE", trackTitle);
                    }

                    // A PendingIntent that reloads this screen's playlist file is attached so the
                    // service can rebuild the playlist it is asked to play.
                    Intent loadPlaylistIntent = Audio556426_PlaylistManager.createLoadIntent(this,
                            "Audio556426_playlist.json");
                    intent.putExtra("com.selratia.abdellah_mani3.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                    PendingIntent pendingIntent = PendingIntent.getService(
                            this, requestCode, intent, 0);
                    if (pendingIntent != null) {
                        // A bound cache service gets the download directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY true and the play PendingIntent starts
                        // AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(
                                    item.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.selratia.abdellah_mani3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.selratia.abdellah_mani3.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.selratia.abdellah_mani3.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.selratia.abdellah_mani3.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                    } else {
                        // A null PendingIntent means the play request could not be created, and a
                        // toast reports it.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (tag == 12) {
            // Download only.
            if (playlist != null) {
                AudioItem item = playlist.getItem(playlistIndex);
                // Download only, with AUTOPLAY false when it goes through an intent; the same
                // downloadable, non-live rule applies.
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(item.uri);
                    } else {
                        Intent intent = new Intent(
                                "com.selratia.abdellah_mani3.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.selratia.abdellah_mani3.extra.FROM_URI", item.uri);
                        intent.putExtra("com.selratia.abdellah_mani3.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
        } else if (tag == 13) {
            // Cancel the download.
            if (playlist != null && audioCacheService != null) {
                // Cancelling needs a bound cache service; otherwise the selection does nothing.
                AudioItem item = playlist.getItem(playlistIndex);
                if (item != null) {
                    audioCacheService.cancelDownload(item.uri);
                }
            }
        } else if (tag == 14) {
            // Play Audio Item
            playTrack(playlistIndex);
        } else if (tag == 15) {
            // Play Audio Item
            playTrack(playlistIndex);
        } else if (tag == 16) {
            // Pause Audio Item.
            if (audioService != null && playlist != null) {
                // Pause is sent only when the service plays this playlist and the row is its
                // current item; other rows are ignored.
                if (this.playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(playlistIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setCacheEnabled(false);

                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
        } else if (tag == 17) {
            // Stop Audio Item.
            if (audioService != null && playlist != null) {
                // Stop follows the same rule as pause: matching playlist and current row only.
                if (this.playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(playlistIndex)) {
                    // Stop and reset the selected item.
                    audioService.resumePosition = 0;
                    audioService.setCacheEnabled(false);

                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
        } else if (tag == 18) {
            // Reset Audio Item.
            boolean processChange = false;
            // For the row the service is on, playback seeks to 0 and the cached progress is reset.
            // For any other row only the cached progress is reset, which needs the cache service.
            // The list redraws when something changed.
            if (audioService != null && playlist != null) {
                if (this.playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(playlistIndex)) {
                    // Stop and reset the selected item.
                    audioService.resumePosition = 0;
                    audioService.setCacheEnabled(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
                    }
                    processChange = true;
                }
                // If not the active item, clear the saved playlist item.
                else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
                    processChange = true;
                }

                if (processChange) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (tag == 19) {
            // Delete from the cache.
            if (playlist != null) {
                // Deletion goes to the bound cache service, or otherwise to AudioCacheService as a
                // DELETE intent carrying the item uri.
                AudioItem item = playlist.getItem(playlistIndex);
                if (item != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteFromCache(item.uri);
                    } else {
                        Intent intent = new Intent(
                                "com.selratia.abdellah_mani3.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.selratia.abdellah_mani3.extra.FROM_URI", item.uri);
                        startService(intent);
                    }
                }
            }
        } else {
            // Delegate to parent class.
            return super.onContextItemSelected(menuItem);
        }

        // Every group handled above returns true, including cases where a missing playlist or
        // service meant nothing was done.
        return true;
    }

    /**
     * Stores the pending type and track, then makes sure storage permission is held. The request
     * code is the menu group (1 to 3), so onRequestPermissionsResult can map the answer back to a
     * ringtone type; when already granted the ringtone is set at once.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {

        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;

        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted.
            // If should show a better explanation, show it,
            // otherwise ask for the required permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // When the system says a rationale should be shown, an explanation dialog comes
                // first; only its positive button sends the actual permission request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType still holds the menu group here,
                                        // so it doubles as the request code.
                                        ActivityCompat.requestPermissions(Audio556426.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending state, so a later result
                                        // cannot set a ringtone by accident.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {

            // Permission has already been granted.
            // Menu groups 1, 2, 3 map to ringtone types 1, 2, 4.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after setting, so onActivityResult or a later result finds nothing pending.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows a message with OK and Cancel buttons; the OnClickListener gets the button as "which",
     * and the cancel listener covers back and outside taps.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // grantResults is empty when the permission request was interrupted, so the length
                // check avoids reading a missing element.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code for the write-settings screen, distinct from the runtime permission codes 1 to
     * 3; onActivityResult matches it.
     */
    private static final int PERMISSIONS_REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Stores the pending type and track, then explains why write-settings access is needed; the
     * positive button opens the system screen for this package and waits for its result.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {

        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Request the Manage Write Settings permission through Settings.
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI points the write-settings screen at this app
                                // rather than a list of apps.
                                permissionIntent.setData(Uri.parse("package:com.selratia.abdellah_mani3"));
                                startActivityForResult(permissionIntent, PERMISSIONS_REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Write-settings access became a user-granted special permission at API 23 (M); on older
        // versions it is treated as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Managed dialog ids: 2 shows gathered track info, 3 is the progress dialog shown while the
     * info is fetched.
     */
    private static final int DIALOG_ID_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_ID_GET_TRACK_INFO = 3;

    /**
     * Finishes a metadata fetch: it clears the task state, then on the main thread replaces the
     * progress dialog with the info dialog filled from the item and the stream info.
     */
    private void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {

        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {

            handler.post(new Runnable() {
                public void run() {

                    removeDialog(DIALOG_ID_GET_TRACK_INFO);

                    // If the Shoutcast info is bogus, ignore it.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: item "Radio One" playing "Song" gives a title of "Radio
                            // One", two line breaks, then "Song".
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // One line each for online or offline (any non-zero server status counts
                        // as online), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast =
                                getString((info.serverStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top, and showingTrackInfo lets
                    // onPrepareDialog fill it.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_SHOW_TRACK_INFO);
                }
            });
        }
    }

    private boolean isNewTrack(String url) {
        // False for a null uri or for the uri whose fetch failed last, in which case
        // onPrepareDialog skips the fetch.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Builds the two managed dialogs. The info dialog's OK and cancel clear showingTrackInfo; the
     * progress dialog's cancel stops the running fetch and removes the dialog so the next
     * showDialog builds a fresh one.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_ID_SHOW_TRACK_INFO:
                LayoutInflater factory;
                factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_ID_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with no running task leaves the dialog state alone.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_ID_GET_TRACK_INFO);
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


    /**
     * Runs each time a managed dialog is shown, including when one is restored after recreation.
     * For the info dialog it fills each section; for the progress dialog it starts the metadata
     * task that suits the item.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_ID_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the "no title" text instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream, description) shows its
                // heading, divider and text only when the text is non-empty and is hidden
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // When the scrollview has been drawn,
                        // set the scroll position.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog is laid out; before
                        // layout the view has no content height to scroll to. The scroll is
                        // restored only when a description is shown.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_ID_GET_TRACK_INFO) {
            // gettingTrackItem is restored from the saved state, so a fetch cut off by rotation
            // starts again here.
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                // Live streams are queried with HttpMetadataTask; a stream that failed last time
                // skips the query and shows the item's own fields.
                if (item.type.isLiveStream()) {
                    // Shoutcast.
                    if (isNewTrack(item.uri)) {
                        gettingTrackItem = item;
                        MetadataTask.Callback callback =
                                new MetadataTask.Callback() {
                                    public void onStart() {
                                    }

                                    public void onComplete(final ShoutcastInfo info) {
                                        onTrackInfoLoaded(item, info);
                                    }

                                    public void onFailure(int errorCode) {
                                        trackInfoTask = null;
                                        gettingTrackItem = null;
                                        // Remember the stream that failed.
                                        lastBadHtml = item.uri;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    removeDialog(DIALOG_ID_GET_TRACK_INFO);
                                                    String msg = getString(
                                                            R.string.getting_shoutcast_track_info_failed,
                                                            item.title);
                                                    Toast.makeText(Audio556426.this, msg,
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                };
                        // The task is stored before execute so the cancel listener and onDestroy
                        // can stop it.
                        MetadataTask task = new HttpMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // Skip a known problem.
                        onTrackInfoLoaded(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Concrete stream.
                    gettingTrackItem = item;
                    // Used by both the asset and URL branches; failure removes the progress dialog
                    // and shows a toast naming the item.
                    final MetadataTask.Callback callback =
                            new MetadataTask.Callback() {
                                public void onStart() {
                                }

                                public void onComplete(final ShoutcastInfo info) {
                                    onTrackInfoLoaded(item, info);
                                }

                                public void onFailure(int errorCode) {
                                    trackInfoTask = null;
                                    gettingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(DIALOG_ID_GET_TRACK_INFO);
                                                String msg = getString(
                                                        R.string.getting_channel_track_info_failed,
                                                        item.title);
                                                Toast.makeText(Audio556426.this, msg,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            };

                    // Packaged assets are opened by path. When the playlist has a non-empty
                    // folder, it becomes a prefix: folder "audio" with file "a.mp3" opens
                    // "audio/a.mp3".
                    if (item.isAsset()) {
                        // Packaged asset.
                        MetadataTask task = new AssetMetadataTask(callback);
                        // Stored first so an exception while opening can clear it again.
                        trackInfoTask = task;
                        try {
                            String location = item.uri;
                            String audioFolder = playlist.folder;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                location = audioFolder + "/" + location;
                            }
                            // openFd works only for assets stored uncompressed in the package; a
                            // compressed or missing asset throws, which ends in the parse-failure
                            // toast.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(location);

                            task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_ID_GET_TRACK_INFO);
                                        String msg = getString(
                                                R.string.parsing_asset_track_info_failed,
                                                item.title);
                                        Toast.makeText(Audio556426.this, msg,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // HTTP stream.
                        MetadataTask task = new UrlMetadataTask(callback);
                        trackInfoTask = task;
                        // Items that are neither live streams nor assets are read by URL.
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so the progress dialog is removed and
                // an unknown-error toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_ID_GET_TRACK_INFO);
                            Toast.makeText(Audio556426.this,
                                    R.string.unknown_error,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Handles the return from the write-settings screen: if access is now allowed, the pending
     * ringtone request continues with the storage permission step; otherwise it is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case PERMISSIONS_REQUEST_MANAGE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // Permission was granted.  Continue with what we started.
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    // Permission was denied.  Cancel what we started.
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        // Every result, including this one, also goes to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone service; only PHONE_TYPE_NONE counts
        // as none.
        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    // Ringtone stuff
    // Hands the selected track to SetRingtoneService as a ringtone (1),
    // notification sound (2) or alarm sound (4).
    private void setRingtone(int playlistIndex, int ringtoneType) {

        // External storage must be mounted; otherwise a toast names the ringtone type that could
        // not be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(playlistIndex)) {
                    item = playlist.getItem(playlistIndex);
                }

                if (item != null) {
                    // Live streams cannot be ringtones, and a ringtone (but not a notification or
                    // alarm) also needs a phone service.
                    if (item.type.isLiveStream()) {
                        // This doesn't make any sense.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // We need a phone service to set a ringtone.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // ringtone type, and reports back through the broadcasts
                        // SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selratia.abdellah_mani3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selratia.abdellah_mani3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selratia.abdellah_mani3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            getString(R.string.error_could_not_get_selected_item),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the localized name of a RingtoneManager type for toasts; any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = null;

        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both result actions are recognized, and neither triggers any action.
            String action = intent.getAction();

            // Nothing to do for the success and fail broadcasts.
            if ("com.selratia.abdellah_mani3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.selratia.abdellah_mani3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    // Ringtone stuff

    private String buildShareText(AudioItem item) {
        // Builds share text for one item. Example: title "Song", artist "A", no album, year "1999"
        // gives "Song (A, 1999)", followed by a space and the uri for URL items, wrapped in the
        // listening_to string.
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                // If it exists, add the artist, album, and/or year to the title.
                String eachArtist = item.artist;
                String eachAlbum = item.album;
                String eachYear = item.year;

                boolean hasArtist = (eachArtist != null) && (eachArtist.length() > 0);
                boolean hasAlbum = (eachAlbum != null) && (eachAlbum.length() > 0);
                boolean hasYear = (eachYear != null) && (eachYear.length() > 0);
                // Details are joined with ", " inside one pair of parentheses, in artist, album,
                // year order, skipping any that are empty.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += eachArtist;
                        if (hasAlbum) {
                            title += ", " + eachAlbum;
                        }
                        if (hasYear) {
                            title += ", " + eachYear;
                        }
                    } else if (hasAlbum) {
                        title += eachAlbum;
                        if (hasYear) {
                            title += ", " + eachYear;
                        }
                    } else if (hasYear) {
                        title += eachYear;
                    }
                    title += ")";
                }

                if (item.isUrl()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
            } else {
                // The title is empty or null.
                // See if we have a stream URL.
                title = "";
                // Without a title, the uri alone is shared when it is non-empty.
                String streamUrl = item.uri;
                if (streamUrl != null && streamUrl.length() > 0) {
                    title = item.uri;
                }
            }
        }

        // An empty result comes back as "", which callers replace with the app label text.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Routes control button clicks by view id: play, pause and stop go to the service, prev and
     * next either to the service or to the local playlist, and the indicators cycle the shuffle
     * and repeat modes.
     */
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play hands the current playlist to the service and asks for its current index,
                // or 0 with no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.selratia.abdellah_mani3.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selratia.abdellah_mani3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Let the service stop and reset.
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // If the service plays this playlist, it moves to the previous track; otherwise
                // only the local selection moves and the list redraws, with no playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next works like previous, moving locally with the MANUAL advance when the
                // service is not on this playlist.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, showing a toast that names the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                if (mode == Playlist.RepeatMode.OFF) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                } else if (mode == Playlist.RepeatMode.ALL_TRACKS) {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
            }
        }
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. Without the item the
     * request is stored in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when the item exists and always drops any queued request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Handler the audio service events.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every service broadcast unless the service plays this playlist, then updates the
         * controls for state, position, title and error actions.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            // Update the progress bar.
            if ("com.selratia.abdellah_mani3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.selratia.abdellah_mani3.extra.STATE");
                // The state arrives as an enum constant name and is turned back with valueOf.
                AudioService.State newState = AudioService.State.valueOf(stateName);
                switch (newState) {
                    // Stopped resets the seek bar and time, shows play, ends the blink, and
                    // empties the title unless it is the "no track" text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the service's title and the pause button and resets the
                    // position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // Playing refreshes the whole now-playing area, including duration and the
                        // one-second progress updates.
                        updateNowPlayingUi();
                        setPlayButtonsVisible(true);
                        stopBlink();
                        break;

                    case Paused:
                        // Paused shows play and starts blinking the current time.
                        setPlayButtonsVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }

                // Redrawn after every state change so the row display follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selratia.abdellah_mani3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need a seek bar that updateNowPlayingUi already found; the
                // extra defaults to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.selratia.abdellah_mani3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.selratia.abdellah_mani3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.selratia.abdellah_mani3.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". While the service is stopped, any other text is
                // replaced by "", unless the status already shows "no track".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        (audioService.getState() == AudioService.State.Stopped)) {

                    // While stopped, keep the status text empty
                    // unless it is the default "No Track" text.
                    if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.selratia.abdellah_mani3.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing.
            } else if ("com.selratia.abdellah_mani3.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title line.
                String errorMsg = intent.getStringExtra("com.selratia.abdellah_mani3.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    // Handle a PlaylistManager event.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selratia.abdellah_mani3.Audio556426.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist was loaded at startup or following an expansion.
                boolean isServicePlaying = false;
                // Decided before the playlist changes: the service counts as playing this screen's
                // list when it has no playlist or its playlist matches the old one.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        isServicePlaying = true;
                    }
                }

                // Save the current shuffle and repeat modes in case the
                // user set them during the download.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes are read before the new playlist takes over, so choices made during the
                // load are kept.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the expanded version of the playlist.
                Playlist newPlaylist = Audio556426_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the current list untouched.
                if (newPlaylist != null) {
                    // Load the tracks.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track is carried into the new playlist before the
                    // adapter shows it.
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateModeIcons();
                    // The loaded playlist is written back through the manager to the shared file.
                    savePlaylist();

                    // When the service was on the old list, it is given the new one again here
                    // after syncServicePlaylist.
                    if (isServicePlaying) {
                        // Set the new playlist with the current playlist.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateNowPlayingUi();

                    // Start the blinker if the service is paused.
                    if (audioService != null && isPlayingPlaylist()) {
                        // A paused service gets the time blink again, since the UI was just
                        // rebuilt.
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.selratia.abdellah_mani3.Audio556426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There are no saved playlists.
                expandPlaylist();
            } else if ("com.selratia.abdellah_mani3.Audio556426.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // We just expanded the playlist.
                // The AudioService might have been playing the playlist.  We may need
                // to update its playlist or else we'll get mismatched items and
                // will not be able to start playing.
                boolean isServicePlaying = false;
                // Same check as for the loaded case, made before the playlist changes.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        isServicePlaying = true;
                    }
                }

                // Save the current shuffle and repeat modes in case the
                // user set them during the expansion.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the expanded version of the playlist.
                Playlist newPlaylist = Audio556426_PlaylistManager.getCurrentPlaylist();
                // Unlike the loaded case, the playlist is not saved here.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateModeIcons();

                    if (isServicePlaying) {
                        // Set the new playlist with the current playlist.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Refresh progress ends whether or not a playlist came back.
                hideRefreshAction();
            } else if ("com.selratia.abdellah_mani3.Audio556426.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.selratia.abdellah_mani3.Audio556426.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The error status arrives as an enum constant name; only an expansion error ends
                // refresh progress.
                String statusName = intent.getStringExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts; its body is empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background check that brings cache records in line with downloaded files and with the
     * service's current item, then redraws the list if anything changed. doInBackground reads the
     * activity field, so it must be set before execute.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio556426 activity;


        protected void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground.
            boolean wereAnyCached = (Boolean)result;
            if (!isCancelled() && wereAnyCached) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        protected void onCancelled() {
        }

        /**
         * Walks the playlist, fixing keep flags and download status, starting queued downloads on
         * Wi-Fi and marking the active item's playing status. It returns true when any record
         * changed.
         */
        protected Object doInBackground(Object[] object) {

            boolean areAnyDownloaded = false;

            Playlist playlist = activity.playlist;
            // Without a playlist or a cache service there is nothing to check, and false is
            // returned.
            if (playlist == null || activity.audioCacheService == null) {
                return areAnyDownloaded;
            }

            boolean isOnline = App.isOnline();
            boolean isWifiEnabled = NetworkState.hasWifiAccess();
            boolean isPlaying = false;

            // Check the current audio item.
            if (activity.audioService != null) {

                // Here isPlaying means the service holds a matching playlist, not that audio is
                // running.
                isPlaying = (activity.playlist.matches(activity.audioService.getPlaylist()));
                // When not on this playlist, a placeholder empty item is compared instead of the
                // service's current item.
                AudioItem activeItem = (isPlaying) ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();
                for (int index = 0; index < count && !isCancelled(); index++) {
                    AudioItem audioItem = activity.playlist.getItem(index);
                    if (audioItem == null) {
                        continue;
                    }

                    String streamUrl = audioItem.uri;
                    boolean isActive = audioItem.isSameAs(activeItem);

                    // Sync and update the cache status.
                    if (activity.audioCacheService.hasItem(streamUrl)) {
                        CacheItem persistentItem = activity.audioCacheService.getItem(streamUrl);

                        // A kept item whose file check fails has its keep flag cleared; fileExists
                        // combines the online flag, a non-empty file name and the file's presence
                        // at the service's path.
                        if (persistentItem.keep == true) {
                            // Clear the keep flag if there is no downloaded file.
                            boolean fileExists =
                                    isOnline &&
                                            persistentItem.fileName != null &&
                                            persistentItem.fileName.length() > 0 &&
                                            ((new File(activity.audioCacheService.getPath(
                                                    persistentItem.fileName))).exists());
                            if (!fileExists) {
                                activity.audioCacheService.setKeep(streamUrl, false);
                                areAnyDownloaded = true;
                            }
                        } else if (persistentItem.status == CacheItem.Status.DOWNLOADED) {
                            // If the downloaded file exists, make sure the keep flag is set,
                            // otherwise clear the download status.
                            boolean fileExists =
                                    isOnline &&
                                            persistentItem.fileName != null &&
                                            persistentItem.fileName.length() > 0 &&
                                            ((new File(activity.audioCacheService.getPath(
                                                    persistentItem.fileName))).exists());
                            if (fileExists) {
                                activity.audioCacheService.setKeep(streamUrl, true);
                            } else {
                                activity.audioCacheService.setStatus(streamUrl, CacheItem.Status.NONE);
                            }
                            areAnyDownloaded = true;
                        }

                        // Start queued downloads, and stop items that
                        // claim to be playing but are not the active item.
                        CacheItem.Status status = persistentItem.status;
                        // Queued items start downloading only when Wi-Fi is available and the item
                        // is downloadable and not live.
                        if (isWifiEnabled && status == CacheItem.Status.QUEUED) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                activity.audioCacheService.downloadFile(audioItem.uri);
                            }
                        } else if (status == CacheItem.Status.PLAYING ||
                                status == CacheItem.Status.STREAMING) {
                            // A record still marked PLAYING or STREAMING that is not the service's
                            // active item is set to STOPPED.
                            if (!isPlaying || !isActive) {
                                activity.audioCacheService.setStatus(streamUrl, CacheItem.Status.STOPPED);
                                areAnyDownloaded = true;
                            }
                        }
                    }

                    // The active item's record follows the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused.
                    if (isPlaying && isActive) {
                        // Track the status of the item that is currently playing.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(streamUrl, CacheItem.Status.STREAMING);
                            } else {
                                activity.audioCacheService.setStatus(streamUrl, CacheItem.Status.PLAYING);
                            }
                            areAnyDownloaded = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(streamUrl, CacheItem.Status.PAUSED);
                            areAnyDownloaded = true;
                        }
                    }
                }
            } else {
                // Without the audio service only the downloaded files are checked.
                int count = activity.playlist.size();
                // Without a service only the keep and downloaded checks run, since there is no
                // active item to track.
                for (int index = 0; index < count && !isCancelled(); index++) {
                    AudioItem audioItem = activity.playlist.getItem(index);

                    if (audioItem == null) {
                        continue;
                    }

                    String streamUrl = audioItem.uri;

                    // Sync and update the cache status.
                    if (activity.audioCacheService.hasItem(streamUrl)) {
                        CacheItem persistentItem = activity.audioCacheService.getItem(streamUrl);

                        if (persistentItem.keep == true) {
                            // Clear the keep flag if there is no downloaded file.
                            boolean fileExists =
                                    isOnline &&
                                            persistentItem.fileName != null &&
                                            persistentItem.fileName.length() > 0 &&
                                            ((new File(activity.audioCacheService.getPath(
                                                    persistentItem.fileName))).exists());
                            if (!fileExists) {
                                activity.audioCacheService.setKeep(streamUrl, false);
                                areAnyDownloaded = true;
                            }
                        } else if (persistentItem.status == CacheItem.Status.DOWNLOADED) {
                            // If the downloaded file exists, make sure the keep flag is set,
                            // otherwise clear the download status.
                            boolean fileExists =
                                    isOnline &&
                                            persistentItem.fileName != null &&
                                            persistentItem.fileName.length() > 0 &&
                                            ((new File(activity.audioCacheService.getPath(
                                                    persistentItem.fileName))).exists());
                            if (fileExists) {
                                activity.audioCacheService.setKeep(streamUrl, true);
                            } else {
                                activity.audioCacheService.setStatus(streamUrl, CacheItem.Status.NONE);
                            }
                            areAnyDownloaded = true;
                        }
                    }
                }
            }

            return areAnyDownloaded;
        }
    }

    /**
     * Moves the seek bar and current time to the service's position and reposts itself after 1000
     * ms while the service is playing. A position of -1 shows 0:00, and SeekBar clamps the -1
     * progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Posting through the seek bar ties the callback to that view; the loop stops
                    // as soon as the service is not playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks up the seek bar again and syncs the controls. When the service plays this playlist it
     * sets the duration, title, position and seek listener and starts progress updates; otherwise
     * it resets everything to the no-track state.
     */
    private void updateNowPlayingUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                // Point the seekBar at the media player instance.
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's maximum is the track duration, so progress values are
                    // positions in the same units the service reports.
                    seekBar.setMax(audioService.getDuration());

                    // The title is reloaded from the service only when the view has not been
                    // looked up, the status is empty or it shows "no track", so an error message
                    // already on screen stays.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Add a listener to the seekBar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing.
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing.
                    }

                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUserAction) {
                        if (!fromUserAction || audioService == null) {
                            return;
                        }

                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                });

                setPlayButtonsVisible(audioService.isPlaying());
            } else {
                // With nothing to follow, the seek bar is disabled and every field shows the
                // no-track defaults.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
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
     * Repaints both indicators from the stored modes.
     */
    private void updateModeIcons() {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIcon(shuffleMode);

        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIcon(repeatMode);
    }

    // Hands the new playlist to the service, keeping the service's current
    // track when both playlists hold the same items.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service holds a different
        // playlist whose items do not match, it keeps its own. Otherwise its current track is
        // found in the new playlist and the new playlist, with the service's state, is handed
        // over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Example: the service's index is 4, but its item 4 is not the track it is
                    // playing; the track is looked up in the new list by item, then by uri, and
                    // becomes the new current index.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Make sure the current item is in the new list.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);

                            // Fall back to comparing the location.
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Update the playlist state even if the items have not changed.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void loadPlaylist(long cacheExpiredMillis) {
        // Asks the manager to load the playlist file, accepting a cached copy no older than
        // cacheExpiredMillis; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.selratia.abdellah_mani3.Audio556426.PlaylistManager.action.LOAD", null, this, Audio556426_PlaylistManager.class);
        intent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.FILENAME", "Audio556426_playlist.json");
        intent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheExpiredMillis);
        startService(intent);
    }

    private void savePlaylist() {
        // The playlist is published to the manager's shared current playlist before SAVE starts,
        // so the manager writes this instance.
        Intent intent = new Intent("com.selratia.abdellah_mani3.Audio556426.PlaylistManager.action.SAVE", null, this, Audio556426_PlaylistManager.class);
        intent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.FILENAME", "Audio556426_playlist.json");
        Audio556426_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayButtonsVisible(boolean isPlaying) {
        // The pause button shows only while playing this playlist, and the play button shows
        // otherwise, so exactly one of the two is visible when both exist.
        boolean showPauseButton = (isPlaying && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL and any other mode reset the shuffle drawable with the inactive tint; SHUFFLE
        // keeps the drawable and uses the full text color.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both in
        // the full text color; OFF uses the plain drawable with the inactive tint.
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick toggles replace its text instead of queuing several toasts;
     * empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        // Looks up the total-time view on first use and skips the update if the layout has none.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        // Also caches the view that the blink timer and stopBlink toggle.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Last text given to the title line. It is saved across recreation and compared with the "no
     * track" string to decide when service text may replace it.
     */
    private String statusText;

    private void setTrackTitle(String title) {
        // The text is recorded even when the view is missing, so a later lookup and
        // onSaveInstanceState still have it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopBlink() {

        // Makes the time visible again, since a stopped blink may have left it hidden; before the
        // view is looked up there is nothing to reset.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }


    private ServiceConnection serviceConnection = new ServiceConnection() {
        // On connection it stores the service, syncs the controls, restarts the blink if paused,
        // reconciles the two playlists, runs any pending autoplay and repaints the mode icons.
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through a reference whose get() may return null, so the
            // later steps check audioService.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Make sure the services UI matches the activity UI.
            updateNowPlayingUi();

            // Restart the blinker if the player is paused.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Check the playlist state.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the playlists match, the activity adopts the service's instance so the
                    // list shows the service's current index and state. When the service has no
                    // playlist or an empty one, it gets the activity's.
                    if (playlist.matches(servicePlaylist)) {
                        // Use the service's playlist so the list
                        // has the same state as the service.
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setCacheEnabled(false);

                        // Set the playlist attached to the adapter.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setCacheEnabled(false);
                }

                // Autoplay follows the same rule as in updateAdapter: it starts only if the
                // service is stopped, or paused on other items, and the index is consumed either
                // way.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // A pending start of the first track here does not check the service's state.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the service's process dies unexpectedly, not on
            // unbindService.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Stores the cache service, switches it to the shared audio_cache.dat file and calls
        // mergeAndDelete with this screen's Audio556426_cache.dat.
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio556426_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            // Marks the cache service as no longer bound.
            cacheServiceBound = false;
            cacheService = null;
        }
    };
    private ActiveDialogHolder cacheService;

}
