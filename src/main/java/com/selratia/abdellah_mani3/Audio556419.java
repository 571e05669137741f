/*
 * Runs the audio screen: it lists a playlist in a RecyclerView, drives playback in AudioService
 * and offers per-track actions for ringtones, sharing, caching and track details. The activity
 * binds to AudioService in onStart and unbinds in onStop. While bound, it shares one Playlist
 * object with the service whenever the two lists match, and local broadcasts from the service keep
 * the seek bar, times, title and play/pause buttons in step. Playlists that need expanding are
 * loaded, expanded and saved by Audio556419_PlaylistManager, which passes the Playlist through a
 * static field and answers with broadcasts handled by PlaylistManagerReceiver. Shuffle and repeat
 * modes persist in shared preferences and are reapplied to each playlist the activity adopts,
 * while track details are fetched when progress dialog 3 is prepared and then shown in dialog 2.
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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * Audio activity: shows the playlist, controls playback through {@link AudioService}
 * and lets a track be set as ringtone, notification sound or alarm sound.
 */
public class Audio556419 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity; isParentReachable delegates to it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last toolbar color received from onToolbarSwatchReady and painted behind the music controls;
     * a -1 swatch leaves it unchanged.
     */
    private int toolbarColor;
    /**
     * Text last put in the title view, kept even when the view is missing so it survives
     * recreation under "StatusText". refreshPlaybackUi compares it with the no_track string to
     * decide whether to fetch a fresh title from the service.
     */
    private String statusText;
    /**
     * Set by playerConnection when the bind completes and cleared only in onDestroy, so it can
     * outlive an unbind in onStop; most uses check it for null first.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop, so the null check in onStart
     * registers it exactly once per start; the other two receivers below follow the same pattern.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set only when cacheConnection connects. While it is null, the download and delete actions in
     * onContextItemSelected fall back to sending intents to AudioCacheService, while cancel and
     * reset-progress do nothing without it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled with interruption and dropped in onStop, so a running pass stops between tracks
     * and does not go on to redraw rows.
     */
    private PlaylistCacheTask playlistCacheTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text, saved under "TrackInfoScrollY" and reapplied
     * by a posted scrollTo when the dialog is prepared; reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog; a null or empty value hides that section's heading,
     * divider and text, except the title, which falls back to the track_has_no_title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is saved under "GettingTrackInfo", and a restored
     * non-null value counts as pending track info in onCreate. It is cleared when the result
     * arrives, when an asset cannot be opened, or when the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataTask pendingTask;
    /**
     * URI of the last live stream whose metadata came back null; isNewBadHtml makes a repeat
     * request for that same URI skip the network and show empty details. Persisted under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list must be expanded by the playlist manager rather than built
     * directly; it gates loading in onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the service and the playlist are ready; onCreate
     * clears it, and updatePlaylistView and playerConnection clear it after acting on it.
     */
    private boolean pendingPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item from the options menu. It is null before the menu is built or when the
     * refresh action is removed, and in that case animation requests are deferred through
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation request made while refreshMenuItem was null; onCreateOptionsMenu
     * starts the animation once the item exists. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; cleared by its OK and cancel
     * handlers and saved, so a recreated activity forces a fresh playlist load while the dialog
     * was open.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private ActiveDialogHolder activeDialog;
    private SeekBar seekBar;
    /**
     * Views looked up lazily by the setters below. titleView and seekBar are cleared in onStop so
     * they are found again, and a null titleView also makes refreshPlaybackUi reload the title
     * from the service.
     */
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;
    /**
     * String resource id of the app label used in share texts; -1 until onCreate resolves the
     * default.
     */
    int appLabelRes = -1;
    /**
     * Pending ringtone action (1 ringtone, 2 notification sound, 3 alarm sound) and its playlist
     * position, kept while a permission dialog or the settings screen is open; -1 in both means
     * nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestArg = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single toast reused by showToast so new messages replace old ones.
     */
    private Toast toast = null;
    /**
     * Tint for the main controls, and the tint used by the shuffle and repeat indicators when they
     * are off; applyColors replaces both.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound is set when playerConnection connects. serviceBinding marks a bindService call
     * that was issued but has not yet connected, so onStart does not bind twice and onStop still
     * unbinds a pending bind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context menu's ringtone, notification, alarm and share entries;
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether the options menu shows the share item as an action or removes it.
     */
    private boolean shareOptionEnabled = true;
    /**
     * Visibility phase flipped on each blink tick.
     */
    private boolean timeBlinkState = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from metadata callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; stays -1 when no display is found.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * by whichever of updatePlaylistView and playerConnection first sees both the playlist and the
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Mirrors the bound AudioService into the activity: it copies playback state to the UI,
     * reconciles the activity's playlist with the service's, and performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service; the result is not assumed to be
            // non-null, which is why the steps below check audioService.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi(); // copy state from service to UI

            // Blink the time indicator while paused.
            if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused)
                startBlinking();

            // Merge playlist that was passed to this class with what is playing in the service.
            if(playlist != null && audioService != null)
            {
                // Three outcomes are possible. A non-empty service playlist that matches ours
                // replaces ours, so both sides share one object with the service's current index
                // and state. An empty or absent service playlist is replaced by ours. A non-empty
                // one that does not match is left alone and keeps playing.
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if(playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Reset to 0 whenever the service's playlist is set or adopted, as
                        // everywhere else in this class.
                        audioService.resumePosition = 0;
                        audioService.setCacheEnabled(cachingEnabled());
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setCacheEnabled(cachingEnabled());
                }

                // A track index from the launching intent takes priority over play-first; both
                // flags are cleared so playback starts only once per bind. As in
                // updatePlaylistView, playback that is running is never interrupted.
                if(autoPlayTrack >= 0)
                {
                    // Example: with autoPlayTrack 2 and the service stopped, track 2 plays. With
                    // the service paused on this same list, or playing anything, nothing starts,
                    // yet the request is still dropped.
                    if(audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlayFirst = false;
                }
                else if(pendingPlayFirst)
                {
                    // Play-first starts track 0 without the stopped or paused checks used for an
                    // explicit track index.
                    playTrackAt(0);
                    pendingPlayFirst = false;
                }
            }

            // Update state buttons from playlist mode.
            updateModeIndicators();
        }

        // Only the bound flag is cleared; audioService keeps its last value until the next
        // connection or onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it passes the service the shared cache file name
     * and, through mergeAndDelete, this activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            // Tell the service which cache files to use.
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio556419_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            activeDialog = null;
        }
    };
    /**
     * Toggles the current-time view each time BlinkTimer fires, so the time of a paused track
     * flashes; showTimeIndicator stops the timer and leaves the view visible. Example: starting
     * from false, the first tick hides the view and the second shows it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                if(timeBlinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeBlinkState = !timeBlinkState;
            }
        }
    });
    /**
     * Polls the service once a second while it is playing and moves the seek bar and the time
     * text. It stops rescheduling itself as soon as the service is not playing, and does nothing
     * once onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService == null)
                return;

            if(seekBar != null)
            {
                int progress = audioService.getCurrentPosition();
                // -1 means the service has no position yet, so the time text falls back to 0:00.
                if(progress != -1)
                {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(formatTime(progress));
                }
                else
                {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }

                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Hooks the base activity calls for navigation, analytics titles and layout; each returns a
     * fixed resource or value.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio556419_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and the list, restores saved state, then picks the playlist source.
     * Expandable lists come from the manager as a loaded or expanded playlist, and other lists are
     * built directly from resource arrays. Binding to the service waits for onStart, so auto-play
     * requested here is carried out later by playerConnection or updatePlaylistView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio556419_activity_title);

        // The stub is swapped for the music controls layout; NO_ID as the inflated id keeps
        // whatever id the inflated layout declares. If inflation yields nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause may already be cached; every control found here listens through onClick.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows are reported as fixed in size, so adapter changes do not make the RecyclerView
        // re-measure itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appLabelRes == -1)
            appLabelRes = AppLabels.getDefaultLabelRes(this);

        // True when track info was showing or being fetched at save time; either case forces a
        // fresh playlist load below.
        boolean trackInfoPending;
        if(savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restores the title text at once, so it shows before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoPending = false;

        Intent intent = getIntent();
        if(intent != null)
        {
            // Only the index is taken from the intent; it is -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Cleared here, and nothing else in onCreate sets it again.
        pendingPlayFirst = false;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so only the flags are restored and the spinner resumed if an expansion is
        // running.
        if(!Audio556419_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio556419_track_types, R.array.Audio556419_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // A saved playlist up to one day old is reused. When track
                // info is showing or pending, the age limit is 0 and a fresh load is forced.
                startLoadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Non-expandable lists are built synchronously from the resource arrays with the
                // persisted modes; the id is the same one expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio556419/playlist_999355_841869_556419";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio556419_track_files,
                        R.array.Audio556419_track_titles,
                        R.array.Audio556419_track_descriptions,
                        R.array.Audio556419_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // Shows the list right away; auto-play waits because the service is not bound yet.
                updatePlaylistView();
            }
        }
        else
        {
            // Without saved state the flags are recomputed from resources; with saved state they
            // already came from the bundle above.
            if(savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio556419_track_types, R.array.Audio556419_track_files);
            if(Audio556419_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            rotation = display.getRotation();

        // -1 asks applyColors to take the tint from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Tints the playback controls. A color of -1 derives the primary tint from the toolbar theme's
     * text color, and any other value is used as is. The secondary tint, used by the shuffle and
     * repeat indicators, is computed from the primary through the same theme. When the theme
     * attribute is missing, primary keeps its previous value and secondary equals primary.
     */
    private void applyColors(int color)
    {
        if(color == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0)
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        }
        else
            primaryColor = color;

        // Secondary starts equal to primary so it is defined even without a toolbar theme.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);

        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView)findViewById(R.id.track_title);
        if(title != null)
            title.setTextColor(primaryColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if(currentTime != null)
            currentTime.setTextColor(primaryColor);
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if(prev != null)
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if(next != null)
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffle != null)
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat != null)
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if(totalTime != null)
            totalTime.setTextColor(primaryColor);
    }

    /**
     * Called with colors taken from the toolbar. A -1 toolbar color keeps the panel background as
     * it is, and mainColor goes to applyColors, where -1 means fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int mainColor)
    {
        if(toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlPanel = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControlPanel != null)
                musicControlPanel.setBackgroundColor(this.toolbarColor);
        }
        applyColors(mainColor);
    }

    /**
     * Binds to AudioService, registers the three local receivers and shows the current playback
     * state. Each step is guarded, so a start that follows a stop repeats it exactly once.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // START action with player type 0; BIND_AUTO_CREATE creates the service if needed, and
            // playerConnection finishes the setup.
            Intent serviceIntent = new Intent("com.selratia.abdellah_mani3.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.selratia.abdellah_mani3.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.selratia.abdellah_mani3.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.abdellah_mani3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.abdellah_mani3.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.abdellah_mani3.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.abdellah_mani3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // Result broadcasts from SetRingtoneService.
        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.selratia.abdellah_mani3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selratia.abdellah_mani3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        // Results of the playlist manager's load, save and expand work, handled by
        // PlaylistManagerReceiver.
        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.audioapp.Audio556419.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.audioapp.Audio556419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.audioapp.Audio556419.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.audioapp.Audio556419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.audioapp.Audio556419.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Paints the UI from whatever service reference is still held; playerConnection repeats
        // this once the bind completes.
        refreshPlaybackUi();
    }

    /**
     * Coming back from the stopped state, an expandable playlist is refreshed from the manager. An
     * EXPANDED status triggers another expansion, SAVED reloads the saved file with a one-day age
     * limit, and any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Audio556419_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
                startLoadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        // Stores the list scroll position and playlist state each time the screen loses focus.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Shows the content ad again after the base class's delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down what onStart set up, in this order: save an expandable playlist, cancel the cache
     * pass, unbind, unregister the receivers, drop cached views and stop the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if(playlistExpandable)
        {
            // Save playlist only if it's not in the process of being saved.
            if(!Audio556419_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if(playlistCacheTask != null)
        {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Unbinds also while a bind is still pending, which cancels that pending connection.
        if(serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forces fresh lookups on the next start; a null seekBar also stops progressUpdater, and a
        // null titleView makes refreshPlaybackUi reload the title.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any metadata fetch and drops the service reference before the base class
        // finishes.
        if(pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys that onCreate reads back. The track info scroll offset is read from the
     * live dialog only while it is showing; otherwise the key is not written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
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

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * Audio556419_playlist.json. The result comes back as a PLAYLIST_EXPANDED broadcast, which
     * PlaylistManagerReceiver reads through getCurrentPlaylist. The refresh spinner runs until
     * that broadcast or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.example.audioapp.Audio556419.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio556419_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio556419/playlist_999355_841869_556419";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The empty playlist is handed to the manager as a static field; the service reads it,
        // since a Playlist is not passed in the intent.
        Audio556419_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio556419_track_files);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio556419_track_titles);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio556419_track_descriptions);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio556419_track_types);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio556419_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the file itself; the EXPANDED handler in
        // the receiver does not save again.
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts playlist into the adapter, scrolls to the saved row and, when the service is bound,
     * performs a pending auto-play. A running service is not interrupted: an explicit index or
     * play-first only starts when the service is stopped, or is paused on a different list.
     * Example: autoPlayTrack 4 while the service is paused on this same list does nothing except
     * clear the request.
     */
    private void updatePlaylistView()
    {
        if(recyclerView == null)
            return;

        // The first call creates the adapter; later calls swap the playlist into it.
        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio556419));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll to last row used.
        android.content.SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        if(prefs != null)
        {
            // Row saved by savePlaybackState, or 0 when none was saved.
            int lastIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(lastIndex);
        }

        // Without both, auto-play stays pending for playerConnection.
        if(playlist == null || audioService == null)
            return;

        if(autoPlayTrack >= 0)
        {
            boolean playingSameList = playlist.matches(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !playingSameList))
                playTrackAt(autoPlayTrack);
            autoPlayTrack = -1;
        }
        else if(pendingPlayFirst)
        {
            boolean playingSameList = playlist.matches(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !playingSameList))
                playTrackAt(0);
        }
        else
        {
            // Nothing is pending, so pendingPlayFirst is left as it is.
            return;
        }
        pendingPlayFirst = false;
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if(position < 0)
            return;

        playTrackAt(position);
    }

    /**
     * Plays the row at position. It moves the playlist's current index first; then, only if the
     * adapter has an item there and the service is bound, it hands the playlist to the service and
     * starts it with a play action carrying the index. Starting through startService keeps the
     * service running after an unbind. When the bind flag is down, a new bind is started and
     * playerConnection refreshes the UI.
     */
    private void playTrackAt(int position)
    {
        if(playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if(item != null && audioService != null)
        {
            // Set the AudioService's playlist to whatever the activity is using.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setCacheEnabled(false);

            // Play the requested song.
            final String action = audioService.getPlayAction();
            final Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
            serviceIntent.putExtra("com.selratia.abdellah_mani3.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Nulling titleView makes the next refresh pick up the new track's title.
            titleView = null;

            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Named preference file for the shuffle and repeat modes; the scroll position and player state
     * live in the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.example.audioapp.AudioActivity",
                android.content.Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the playlist and the indicator, then persists it
     * synchronously with commit. Button clicks pass a message, which is shown as a toast; menu
     * selections pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(mode);

        if(playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        // Persist.
        final android.content.SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's. Switching to SHUFFLE
     * reshuffles the activity's list. The service's list is reshuffled only when hasSameOrder
     * reports that it differs from the activity's, so a list already in the activity's order, as
     * when both fields refer to one object, is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String message)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean differentPlaylist = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if(differentPlaylist)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Persist.
        final android.content.SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                // The shuffle mode is stored under PLAYLIST_MODE, the key getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Reads the persisted repeat mode, OFF when none is stored; enum valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode. The fallback to the
     * playlist's or the service's mode applies only when no preference file is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        final android.content.SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if(mode == null)
        {
            if(playlist != null)
                mode = playlist.repeatMode;
            else if(audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Reads the persisted shuffle mode, SEQUENTIAL when none is stored. The same valueOf rule and
     * fallback order as getRepeatMode apply.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        final android.content.SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if(mode == null)
        {
            if(playlist != null)
                mode = playlist.shuffleMode;
            else if(audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    // Save listIndex and playerState for session restore
    private void savePlaybackState()
    {
        if(layoutManager == null)
            return;
        // Uses the first fully visible row, or 0 when none is fully visible, so updatePlaylistView
        // can scroll back to it; currentTrack and playerState are written only when a playlist
        // exists.
        int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(lastIndex == RecyclerView.NO_POSITION)
            lastIndex = 0;
        android.content.SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        if(prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putInt("listIndex", lastIndex);
                if(playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Builds the options menu. Share is either shown as an action or removed, and refresh is kept
     * only for expandable playlists. A refresh animation requested before the menu existed starts
     * here, once refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareOptionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the radio items that match the persisted shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(mode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu commands; repeat options need a playlist, and anything not handled here goes to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch(item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position, then asks the manager to expand the playlist again.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text comes from the service when it has a track: its now-playing text, unless
            // that is the no_track placeholder, followed by the URL for URL items. Without a
            // service track it describes the activity's current item, and an empty result falls
            // back to a line naming the app. Example: now-playing "Song" on a URL item gives
            // listening_to("Song"), a space and the URL.
            case R.id.share:
            {
                String text = "";
                if(audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);
                    AudioItem current = audioService.getCurrentItem();
                    if(current != null && current.isUrl())
                    {
                        if(text.length() > 0)
                            text = text + " ";
                        text = text + current.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                    text = describeTrack(playlist.getCurrentItem());

                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppLabels.getLabel(this, appLabelRes)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop goes to the service as a started action, and only while a service reference
                // is held.
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Common gate for UI updates: true only when a service reference exists, there is a playlist,
     * and the service's playlist matches it.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Fills a row's context menu. The group id encodes the action (6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share), and the item id carries the row position, which
     * onContextItemSelected decodes. Track info is offered only when the row has an item, and
     * ringtone only on devices with telephony.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        if(playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if(item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if(ringtoneEnabled && isPhone())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if(notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if(alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if(shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Decodes the position from the item id and the action from the group id. Ringtone actions
        // 1 to 3 first need the system write-settings permission and then storage permission,
        // while groups 11 to 19 drive caching and playback for the row. Unknown groups go to the
        // base class.
        int position = item.getItemId();
        if(position == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Track info only shows the progress dialog here; preparing dialog 3 is what starts the
        // fetch for pendingItem.
        if(groupId == 6)
        {
            // Track info.
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null)
                {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch(groupId)
        {
            case 1:
                if(ringtoneEnabled)
                {
                    // Without write-settings access the user is sent to the settings screen first,
                    // and onActivityResult resumes the action afterwards.
                    if(canWriteSettings())
                        setRingtoneWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if(notificationEnabled)
                {
                    if(canWriteSettings())
                        setRingtoneWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if(alarmEnabled)
                {
                    if(canWriteSettings())
                        setRingtoneWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            case 4:
                if(shareEnabled)
                {
                    Intent shareIntent = null;
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null)
                        {
                            String trackInfo = describeTrack(audioItem);
                            // describeTrack returns an empty string for an item with neither title
                            // nor URI, so the app label line is used instead.
                            if(trackInfo.length() == 0)
                                trackInfo = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelRes));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if(shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            // Download and play: a PendingIntent for the service's PLAY action is handed to the
            // cache service with the download request, either directly when it is bound or through
            // a DOWNLOAD intent with AUTOPLAY otherwise. It carries the row index, player type,
            // playlist id, manager prefix, title and a reload request. Live streams and items that
            // are not downloadable are skipped.
            case 11:
                // Download and play.
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Fresh request codes keep these PendingIntents from matching earlier
                        // ones, which would otherwise be reused with their old extras under flags
                        // 0.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.selratia.abdellah_mani3.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.selratia.abdellah_mani3.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.selratia.abdellah_mani3.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null)
                            playIntent.putExtra("com.selratia.abdellah_mani3.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.selratia.abdellah_mani3.extra.PLAYLIST_MANAGER_PREFIX", Audio556419_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty())
                            playIntent.putExtra("com.selratia.abdellah_mani3.extra.TITLE", title);
                        // The manager's load request for the same saved file travels inside the
                        // play intent as its own PendingIntent.
                        Intent loadIntent = Audio556419_PlaylistManager.createLoadIntent(this, "Audio556419_playlist.json");
                        playIntent.putExtra("com.selratia.abdellah_mani3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(pendingPlay != null)
                        {
                            if(audioCacheService != null)
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingPlay);
                            else
                            {
                                Intent intent = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.audioapp.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.example.audioapp.extra.AUTOPLAY", true);
                                intent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(intent);
                            }
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download without playing, through the bound cache service or a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12:
                // Download.
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if(audioCacheService != null)
                            audioCacheService.downloadFile(audioItem.uri);
                        else
                        {
                            Intent intent = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.audioapp.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.example.audioapp.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                // Cancel download.
                if(playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
                playTrackAt(position);
                break;
            case 15:
                playTrackAt(position);
                break;
            // Pause and stop act only when the row is the current track of the list the service is
            // playing.
            case 16:
                // If playing, pause it.
                if(audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.resumePosition = 0;
                    audioService.setCacheEnabled(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // If playing, stop it.
                if(audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.resumePosition = 0;
                    audioService.setCacheEnabled(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart: for the current track of the playing list, the service seeks to 0 and the
            // track's cached progress is reset. For any other row only the cached progress is
            // reset, which needs the bound cache service. Rows are redrawn only when something
            // changed.
            case 18:
                // Start the track over from the beginning.
                if(audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.resumePosition = 0;
                        audioService.setCacheEnabled(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    else if(audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if(changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Clear from cache, directly or through a DELETE intent when the cache service is not
            // bound.
            case 19:
                // Clear from cache.
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null)
                    {
                        if(audioCacheService != null)
                            audioCacheService.deleteFromCache(audioItem.uri);
                        else
                        {
                            Intent intent = new Intent("com.example.audioapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.audioapp.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Runs a ringtone action once storage permission is held. Without that permission, the action
     * number doubles as the permission request code, so onRequestPermissionsResult can map code 1,
     * 2 or 3 back to a ringtone type while the row waits in permissionRequestArg. When a rationale
     * is due, a confirm dialog asks first and clears the pending fields on decline or cancel.
     */
    private void setRingtoneWithPermission(int action, int position)
    {
        permissionRequestCode = action;
        permissionRequestArg = position;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio556419.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    action);
            return;
        }

        switch(action)
        {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Clears the pending action after it has been dispatched.
        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share clickListener, which tells them apart by its which argument;
        // cancelListener covers back presses and touches outside.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    // Callback for the result from requesting permissions.
    // If the request is cancelled, the result arrays are empty.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the ringtone actions from setRingtoneWithPermission. Example: a
        // notification-sound request for row 5 arrives as code 2 with permissionRequestArg 5, and
        // if granted it calls setAsRingtone(5, TYPE_NOTIFICATION). The pending fields are cleared
        // whatever the outcome.
        switch(requestCode)
        {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(permissionRequestArg, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    /**
     * Explains the need for write-settings access, then opens the system screen for this package
     * with request code 50, and onActivityResult checks the result. Declining or cancelling clears
     * the pending action.
     */
    private void requestWriteSettingsPermission(int action, int position)
    {
        permissionRequestCode = action;
        permissionRequestArg = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this app's package.
                                intent.setData(Uri.parse("package:com.selratia.abdellah_mani3"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                    }
                });
    }

    private boolean canWriteSettings()
    {
        // Below API level M, writing system settings needs no runtime grant, so it counts as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Ends a fetch. The pending fields are cleared at once, then on the main thread the progress
     * dialog is removed, the details are stored, the scroll offset is reset and the info dialog is
     * shown. Posting defers the dialog calls until onPrepareDialog, which can call this directly,
     * has returned.
     */
    private void onTrackInfoReceived(final AudioItem item, final ShoutcastInfo info)
    {
        pendingTask = null;
        pendingItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog rather than dismiss, so a later showDialog(3) builds a new
                    // progress dialog.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    private boolean isNewBadHtml(String uri)
    {
        // True for a non-null URI other than the last failed stream; a null URI counts as already
        // failed and gets empty details.
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds the managed dialogs: 2 shows track details in trackInfoView, and 3 is an
        // indeterminate progress dialog shown while the details are fetched.
        Dialog dialog;
        switch(id)
        {
            case 2:
                // Track info.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag keeps a recreated activity from treating the
                                // dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                // Progress while getting track info.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the fetch; the dialog is removed
                        // only when a fetch was pending.
                        if(pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        TextView tv;
        // Dialog 2 is filled from the trackInfo fields; preparing dialog 3 starts the fetch for
        // pendingItem, so showing dialog 3 is what begins a lookup.
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
            case 2:
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider and text only when its value is non-empty.
                if(showingTrackInfo && trackInfoView != null)
                {
                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(tv != null)
                    {
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                            tv.setText(trackInfoTitle);
                        else
                            tv.setText(getString(R.string.track_has_no_title));
                    }

                    View heading;
                    View split;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    split = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(split != null)
                            split.setVisibility(View.VISIBLE);
                        if(tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(split != null)
                            split.setVisibility(View.GONE);
                        if(tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    split = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(split != null)
                            split.setVisibility(View.VISIBLE);
                        if(tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(split != null)
                            split.setVisibility(View.GONE);
                        if(tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    split = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(split != null)
                            split.setVisibility(View.VISIBLE);
                        if(tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(split != null)
                            split.setVisibility(View.GONE);
                        if(tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    split = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(split != null)
                            split.setVisibility(View.VISIBLE);
                        if(tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(split != null)
                            split.setVisibility(View.GONE);
                        if(tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    split = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(split != null)
                            split.setVisibility(View.VISIBLE);
                        if(tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the view is laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(split != null)
                            split.setVisibility(View.GONE);
                        if(tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Live streams are queried over HTTP, assets through their file descriptor and any
                // other item by its URI; each path ends in onTrackInfoReceived.
                final AudioItem item = pendingItem;
                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        // Retrieve information about online station, or if same as previous, display again.
                        if(isNewBadHtml(item.uri))
                        {
                            pendingItem = item;
                            MetadataTask.Callback listener = new MetadataTask.Callback()
                            {
                                @Override
                                public void onComplete(ShoutcastInfo info)
                                {
                                    // A null result records the URI, so the next request for the
                                    // same stream skips the fetch.
                                    if(info == null)
                                        lastBadHtml = item.uri;
                                    onTrackInfoReceived(item, info);
                                }
                            };
                            HttpMetadataTask httpTask = new HttpMetadataTask(listener);
                            pendingTask = httpTask;
                            httpTask.execute(item.uri);
                            return;
                        }
                        // The same stream failed last time, so empty details are shown without
                        // another request.
                        onTrackInfoReceived(item, ShoutcastInfo.empty());
                        return;
                    }

                    pendingItem = item;
                    MetadataTask.Callback listener = new MetadataTask.Callback()
                    {
                        @Override
                        public void onComplete(ShoutcastInfo info)
                        {
                            onTrackInfoReceived(item, info);
                        }
                    };
                    if(item.isAsset())
                    {
                        // Retrieve information about local file.
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        pendingTask = assetTask;
                        try
                        {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3" alone.
                            String assetFilename = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(getAssets().openFd(assetFilename));
                            return;
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();

                            // An asset that cannot be opened still closes the progress dialog,
                            // with empty details.
                            pendingTask = null;
                            pendingItem = null;
                            if(handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        onTrackInfoReceived(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                    pendingTask = urlTask;
                    urlTask.execute(item.uri);
                    return;
                }
                // With no pending item there is nothing to fetch, so removing the progress dialog
                // is posted rather than done during preparation.
                if(handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result of the write settings permission screen.
        if(requestCode == 50)
        {
            // Request code 50 is the write-settings screen opened by
            // requestWriteSettingsPermission. If access is now granted, the saved action restarts
            // through setRingtoneWithPermission, which still checks storage permission; otherwise
            // the action is dropped.
            if(canWriteSettings())
            {
                if(permissionRequestCode != -1 && permissionRequestArg != -1)
                    setRingtoneWithPermission(permissionRequestCode, permissionRequestArg);
            }
            else
            {
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only devices reporting PHONE_TYPE_NONE are
        // treated as non-phones.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsRingtone(int position, int type)
    {
        // Checks that external storage is mounted, that the position holds an item, that the item
        // is not a live stream and, for ringtones, that the device is a phone. It then hands the
        // item, folder and type to SetRingtoneService. Each failed check shows its own toast, and
        // SetRingtoneReceiver listens for the service's RINGTONE_SET and ERROR actions.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem item;
                if(playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                else
                    item = null;

                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(!isPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.selratia.abdellah_mani3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.selratia.abdellah_mani3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.selratia.abdellah_mani3.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int type)
    {
        String typeName;
        // Maps a RingtoneManager type to its display name for toasts; any other type throws
        // IllegalArgumentException.
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private String describeTrack(AudioItem audioItem)
    {
        // Builds a share line. It starts with the title, adds album, year and artist in
        // parentheses, in that order, comma separated and only those present, then the URI for URL
        // items, and wraps the result in the listening_to string. Example: title "Song", album
        // "Hits", no year and artist "Ann" give "Song (Hits, Ann)". Returns empty when the item is
        // null or has neither title nor URI.
        String description = "";
        if(audioItem != null)
        {
            String title = audioItem.title;
            if(title != null && title.length() > 0)
            {
                String album, year, artist;

                album = audioItem.album;
                year = audioItem.year;
                artist = audioItem.artist;

                boolean hasAlbum, hasYear, hasArtist;

                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                hasArtist = artist != null && artist.length() > 0;

                if(hasAlbum || hasYear || hasArtist)
                {
                    title += " (";
                    if(hasAlbum)
                    {
                        title += album;
                        if(hasYear)
                            title += ", " + year;
                        if(hasArtist)
                            title += ", " + artist;
                    }
                    else if(hasYear)
                    {
                        title += year;
                        if(hasArtist)
                            title += ", " + artist;
                    }
                    else if(hasArtist)
                        title += artist;

                    title += ")";
                }

                if(audioItem.isUrl())
                {
                    if(title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }

                description = title;
            }
            else
            {
                // A track without a title is described by its URI; with neither, the message is
                // empty.
                if(audioItem.uri != null && audioItem.uri.length() > 0)
                    description = audioItem.uri;
            }
        }
        String message = description.length() > 0 ? getString(R.string.listening_to, description) : "";
        return message;
    }

    @Override
    public void onClick(View v)
    {
        if(v == null)
            return;

        Intent serviceIntent;

        int id = v.getId();

        // Play hands the activity's playlist to the service at its current index, or at 0 without
        // a playlist; nothing happens before the service reference exists.
        if(id == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.selratia.abdellah_mani3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.selratia.abdellah_mani3.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if(id == R.id.prev)
        {
            // When the service is playing this list, previous and next go to the service;
            // otherwise only the activity's selection moves and the rows are redrawn, without
            // starting playback.
            if(isPlayingPlaylist())
            {
                serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else
            {
                if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next)
        {
            if(isPlayingPlaylist())
            {
                serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else
            {
                if(playlist != null)
                {
                    playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            // Toggles shuffle based on the persisted mode and announces the new state.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if(id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch(mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private void startRefreshAnimation()
    {
        // Expands the refresh item's action view as a progress indicator; before the menu exists,
        // the request is remembered in startProgressWhenReady.
        if(refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void stopRefreshAnimation()
    {
        // Collapses the indicator and drops any deferred request.
        if(refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi()
    {
        // Copies the service's playback state into the controls. When the service is not playing
        // this playlist, the controls are reset to an idle no-track state and the rows are
        // redrawn. Otherwise the seek bar gets the duration as its maximum and the current
        // position, the times and title are set, polling starts if the track is playing, and a
        // seek listener is attached.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Without a seek bar in the layout, nothing is updated.
        if(seekBar == null)
            return;

        if(audioService == null || !isPlayingPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showTimeIndicator();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);

        if(!audioService.hasTrack())
            seekBar.setProgress(0);
        else
        {
            seekBar.setMax(audioService.getDuration());

            // The title is reloaded from the service only when there is no cached title view, no
            // status text, or the status still reads no_track, so a message already shown is kept.
            if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            if(position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            if(duration != -1)
                setTotalTimeText(TimeFormat.format(duration));
            else
                setTotalTimeText("0:00");
            if(audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags seek, and only while this playlist is the one playing; while a
                // service reference exists, the time text follows the drag either way.
                if(fromUser && audioService != null)
                {
                    if(isPlayingPlaylist())
                        audioService.seekTo(progress);
                    setCurrentTimeText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Asks the manager to load Audio556419_playlist.json, passing the age limit as
     * MAX_AGE_MILLISECS. PLAYLIST_LOADED delivers the list, and PLAYLIST_NOT_LOADED makes the
     * receiver expand from resources instead.
     */
    private void startLoadPlaylist(long maxAgeInMilliseconds)
    {
        Intent intent = new Intent("com.example.audioapp.Audio556419.PlaylistManager.action.LOAD", null, this, Audio556419_PlaylistManager.class);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio556419_playlist.json");
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.example.audioapp.Audio556419.PlaylistManager.action.SAVE", null, this, Audio556419_PlaylistManager.class);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio556419_playlist.json");
        // The playlist goes to the manager through its static field before the SAVE request,
        // because the intent carries only the file name.
        Audio556419_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause replaces play only when the service is playing this playlist; the buttons are
        // looked up lazily because onCreate may not have found them.
        boolean showPause = isPlaying && isPlayingPlaylist();

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // Shuffle on tints the current icon with the primary color; shuffle off reloads the plain
        // shuffle icon with the secondary tint.
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(view == null)
            return;

        switch(shuffleMode)
        {
            case SHUFFLE:
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                view.setImageDrawable(d);
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        Drawable d;
        // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the primary
        // tint; OFF shows the repeat icon in the secondary tint.
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if(view != null)
        {
            switch(repeatMode)
            {
                case ONE_TRACK:
                    d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    view.setImageDrawable(d);
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(d);
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(d);
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message)
    {
        // Empty or null messages show nothing.
        if(message == null || message.length() <= 0)
            return;

        // Reuse one toast so messages replace each other instead of queueing up.
        if(toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if(toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    private void setTotalTimeText(final String text)
    {
        // Lazily finds and caches the total time view; without it the text is dropped.
        if(totalTimeView == null)
            totalTimeView =
                    (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        // Lazily finds and caches the current-time view, which blinkTimer and showTimeIndicator
        // also use.
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTrackTitle(final String title)
    {
        // Stores the text in statusText before touching the view, so it is saved and compared even
        // when no title view exists.
        statusText = title;
        if(titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setText(title);
    }

    private void showTimeIndicator()
    {
        // Stops the blink and leaves the time visible, whatever phase the blink was in.
        if(blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cachedFileExists(String fileName)
    {
        // True only with a bound cache service, a non-empty name and an existing file at the cache
        // service's path for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        // Fills the dialog fields for item. ShoutcastInfo.empty() is compared by reference, so
        // only that shared instance, or null, gives the plain title and no stream section.
        // Otherwise a non-empty song title goes under the track title after a blank line, and the
        // stream section lists status, listeners, peak, maximum and bitrate on separate lines.
        // Artist, album and year are always blanked, and the description comes from the item.
        if(info != null && info != ShoutcastInfo.empty())
        {
            String newline = System.getProperty("line.separator");
            if(info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            else
                trackInfoTitle = item.title;
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(info.serverStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private static String formatTime(int position)
    {
        // Shared by the seek listener, progress polling and position broadcasts.
        return TimeFormat.format(position);
    }

    private void resetProgress()
    {
        // Used when playback stops; finds the seek bar again if onStop dropped it.
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startBlinking()
    {
        if(blinkTimer != null)
            blinkTimer.start();
    }

    // Carry the service's current track and player state over to a newly loaded playlist.
    private void mergeWithServicePlaylist(Playlist newPlaylist)
    {
        // When the service holds a playlist object other than the activity's that matches the new
        // one, the current index is carried over. The service's own index is used if its item is
        // the service's current item; otherwise the item's position in the new list is found by
        // identity, then by URI. Example: service index 3 holding a different item, with the
        // current item at 5 in the new list, gives 5. A non-matching service list ends the merge
        // with no changes.
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                if(!servicePlaylist.isSameInstance(playlist))
                {
                    if(!servicePlaylist.matches(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                            index = -1;
                    }
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's player state is copied whenever the service had a list; the new
                // list is then handed to the service either way.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void updateModeIndicators()
    {
        // Repaints both indicators from the persisted modes.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private static boolean cachingEnabled()
    {
        // Fixed at false, so every setCacheEnabled call that consults it passes false.
        return false;
    }

    /**
     * Fixed answers for the base activity: analytics type, window color handling, detail status
     * and toolbar.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Overridden with an empty body, so leaving through Home runs no base-class handling.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Registered for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; neither needs a
     * reaction here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Nothing to do for the success and fail broadcasts.
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist with the persisted modes, merge the service's position into it and refresh the
     * list. NOT_LOADED falls back to expansion, and an ERROR carrying ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.example.audioapp.Audio556419.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced. The service is updated afterwards only when
                // bound and either without a list or holding one that matches the old playlist, so
                // an unrelated list it is playing is left alone.
                boolean updateService = true;
                if(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
                    updateService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio556419_PlaylistManager.getCurrentPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    // The merged list is handed back to the manager for saving.
                    savePlaylist();
                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // Playback UI and blinking are refreshed because the adopted list may now be
                    // the one playing.
                    refreshPlaybackUi();
                    if(audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused)
                        startBlinking();
                }
                return;
            }
            if("com.example.audioapp.Audio556419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
                return;
            }
            if("com.example.audioapp.Audio556419.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = true;
                if(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
                    updateService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio556419_PlaylistManager.getCurrentPlaylist();
                if(expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner from expandPlaylist or onCreate stops whether or not a playlist
                // arrived.
                stopRefreshAnimation();
                return;
            }
            if(!"com.example.audioapp.Audio556419.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.audioapp.Audio556419.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status names a PlaylistStatus constant; saving and loading errors return
                // without action, and only ERROR_EXPANDING stops the spinner.
                String status = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    switch(PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, ignoring all of them unless the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingPlaylist())
                return;

            if("com.selratia.abdellah_mani3.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.selratia.abdellah_mani3.extra.STATE");
                // The STATE extra holds the name of an AudioService.State constant.
                switch(AudioService.State.valueOf(state))
                {
                    // Preparing shows the pause button early and clears the time, so the new track
                    // starts from 0:00.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        showTimeIndicator();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and blanks a real title, leaving the no_track text
                    // in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showTimeIndicator();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing repaints everything, which also restarts progress polling.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showTimeIndicator();
                        break;
                    // Paused shows the play button and flashes the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if("com.selratia.abdellah_mani3.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // Position from the service, 0 when missing; ignored after onStop has cleared
                    // seekBar.
                    int position = intent.getIntExtra("com.selratia.abdellah_mani3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                return;
            }
            if("com.selratia.abdellah_mani3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.selratia.abdellah_mani3.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track. A non-empty text is blanked when the
                // service has stopped and a real title is showing, matching the Stopped handling
                // above.
                if(text != null && text.length() != 0)
                {
                    if(audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else
                    text = getString(R.string.no_track);
                setTrackTitle(text);
                return;
            }
            if(!"com.selratia.abdellah_mani3.broadcast.TRACK_CHANGED".equals(action)
                    && "com.selratia.abdellah_mani3.broadcast.ERROR".equals(action))
            {
                // An error message from the service replaces the title; TRACK_CHANGED needs no
                // work here.
                String message = intent.getStringExtra("com.selratia.abdellah_mani3.extra.ERROR_MESSAGE");
                if(message != null)
                    setTrackTitle(message);
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services are reconciled; doInBackground reads it from the
         * worker thread.
         */
        Audio556419 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is the changed flag; rows are redrawn only if something changed and the
            // task was not cancelled.
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Runs off the main thread. For each track with a cache entry, a kept file stays kept only
         * while online and while its file exists, and a downloaded, unkept file becomes kept under
         * the same test or else returns to NONE. With the service bound, queued downloads restart
         * on Wi-Fi, PLAYING or STREAMING entries of other tracks become STOPPED, and the current
         * track's status is set from the player. The loop stops early when cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if(playlist != null && activity.audioCacheService != null)
            {
                boolean goodNetwork = App.isOnline();
                boolean onWifi = NetworkState.hasWifiAccess();
                if(activity.audioService != null)
                {
                    boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem nowPlaying = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null)
                            continue;

                        String id = item.uri;
                        boolean isCurrent = item.isSameAs(nowPlaying);
                        if(activity.audioCacheService.hasItem(id))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(id);
                            if(cacheItem.keep)
                            {
                                // Example: offline, or with the cached file gone, a kept entry
                                // loses its keep flag.
                                if(!(goodNetwork && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setKeep(id, false);
                                    changed = true;
                                }
                            }
                            else if(cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                if(goodNetwork && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setKeep(id, true);
                                else
                                    activity.audioCacheService.setStatus(id, CacheItem.Status.NONE);
                                changed = true;
                            }
                            CacheItem.Status status = cacheItem.status;
                            // Queued downloads resume only while on Wi-Fi, and never for
                            // streams.
                            if(onWifi && status == CacheItem.Status.QUEUED)
                            {
                                if(item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.downloadFile(item.uri);
                            }
                            else if((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!playing || !isCurrent))
                            {
                                activity.audioCacheService.setStatus(id, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }

                        // Sets the current track's status from the player; the call is made
                        // whether or not the item had a cache entry.
                        if(playing && isCurrent)
                        {
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(id, CacheItem.Status.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(id, CacheItem.Status.PLAYING);
                            }
                            else
                            {
                                // Neither playing nor paused: the status is left as it is, and
                                // this item does not count as a change.
                                if(!activity.audioService.isPaused())
                                    continue;
                                activity.audioCacheService.setStatus(id, CacheItem.Status.PAUSED);
                            }
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without the service, only the keep and downloaded checks run.
                    int size = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null)
                            continue;

                        String id = item.uri;
                        if(activity.audioCacheService.hasItem(id))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(id);
                            if(cacheItem.keep)
                            {
                                if(goodNetwork && activity.cachedFileExists(cacheItem.fileName))
                                    continue;
                                activity.audioCacheService.setKeep(id, false);
                            }
                            else
                            {
                                if(cacheItem.status != CacheItem.Status.DOWNLOADED)
                                    continue;
                                if(goodNetwork && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setKeep(id, true);
                                else
                                    activity.audioCacheService.setStatus(id, CacheItem.Status.NONE);
                            }
                            // Reached only when a keep flag was cleared or a downloaded entry was
                            // updated.
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Nothing extra is undone on cancel; the loop itself checks isCancelled.
         */
        @Override
        protected final void onCancelled()
        {
        }
    }
}
