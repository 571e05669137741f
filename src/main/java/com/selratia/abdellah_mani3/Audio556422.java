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
import android.graphics.Color;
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
 * Acts as the click listener for every control button found in onCreate, and as the adapter's
 * item-click and context-menu listener, so row taps and long presses come back into this activity.
 */
public class Audio556422
	extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable queries
	 * it with this activity and the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

	/**
	 * Root of the inflated track-info dialog layout; onPrepareDialog fills its fields and
	 * onSaveInstanceState reads its scroll view's offset from it.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll offset of the track-info description, kept across recreation and applied in
	 * onPrepareDialog; showTrackInfo resets it to 0 for newly fetched info.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by setTrackInfo and kept in the saved state, so a recreated
	 * activity can redraw the open dialog without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * -1 means no label resource has been chosen yet; onCreate then takes the default from
	 * AppLabels, and sharing uses it when there is no track text.
	 */
	int appLabelRes = -1;
	/**
	 * Background colour applied to the controls bar; set only when onToolbarSwatchReady receives a
	 * colour other than white.
	 */
	private int toolbarSwatch;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is absent; compared with
	 * the no_track string to decide whether a title may be replaced, and saved across recreation.
	 */
	private String statusText;

	private AudioService audioService;		// local Service instance

	/**
	 * LocalBroadcastManager - receives local broadcasts from the
	 * AudioService
	 */

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Created and registered in onStart and unregistered and cleared in onStop; the null check in
	 * onStart prevents a second registration.
	 */
	private AudioServiceReceiver audioReceiver;

	/**
	 * PlaylistManagerReceiver - receives broadcasts from the PlaylistManager
	 */

	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		/**
		 * Both the loaded and the expanded results replace the screen's playlist with the
		 * manager's current playlist, carry over the repeat and shuffle modes from the mode
		 * preferences, push the playlist to the service and redraw; only the loaded result saves
		 * it again and only the expanded result hides the refresh progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.selratia.abdellah_mani3.Audio556422.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist field is replaced: true when a service is bound
				// and either has no playlist or holds one matching the playlist this screen had
				// until now, so the service is not taken over from another screen's playlist.
				boolean handOverToService =
					(audioService != null) &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// Read before the loaded playlist is adopted, so the modes stored in preferences
				// override whatever modes the loaded file carried.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				// Get the loaded playlist and sync it with the service

				Playlist p = Audio556422_PlaylistManager.getCurrentPlaylist();
				// A null result leaves the old playlist and the screen unchanged.
				if (p != null) {
					playlist = p;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					// Runs before the redraw so that the current index and player state copied
					// from the service show up in the refreshed list.
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateModeIcons();

					// savePlaylist also registers this playlist as the manager's current one
					// before asking it to save.
					savePlaylist();	// update saved playlist with the repeat/shuffle modes

					if (handOverToService) {
						audioService.setPlaylist(playlist);	// let the Service know about the new playlist
						// Cleared to 0 alongside each hand-over of a playlist to the service, as
						// elsewhere in this class.
						audioService.resumePosition = 0;
					}

					updatePlaybackUi();

					// A paused service on this playlist makes the current-time label flash, which
					// is how paused is shown apart from stopped.
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
						startBlinking();
					}
				}
			} else if ("com.selratia.abdellah_mani3.Audio556422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist is delivered, it is rebuilt by expanding the resource
				// arrays, which also saves the result.
				expandPlaylist();
			} else if ("com.selratia.abdellah_mani3.Audio556422.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.selratia.abdellah_mani3.Audio556422.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over test as for a loaded playlist, taken before the field is
				// replaced; no save follows here because expandPlaylist asks the manager to save
				// after expanding.
				boolean handOverToService =
					(audioService != null) &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				// Get the expanded playlist and sync it with the service

				Playlist p = Audio556422_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateModeIcons();

					if (handOverToService) {
						audioService.setPlaylist(playlist);	// let the Service know about the new playlist
						audioService.resumePosition = 0;
					}
				}

				// Hidden even when the manager returned no playlist, so the refresh spinner does
				// not stay up.
				hideRefreshProgress();
			} else if ("com.selratia.abdellah_mani3.Audio556422.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds an enum constant name; PlaylistStatus.valueOf throws
				// IllegalArgumentException for a name it does not know. Of the error statuses,
				// only an expanding error changes the screen, by stopping the refresh progress.
				String statusName = intent.getStringExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the five playlist manager actions and removed in onStop.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * When set and no explicit track was requested, the first track is started once both the
	 * service and the playlist exist; cleared after that attempt.
	 */
	private boolean autoPlayPending;
	// Set while the activity is being recreated for a configuration change
	private boolean configurationChanging;
	// Table of all items in the current playlist
	protected RecyclerView playlistView;
	// The layout manager component manages the layout of the RecyclerView
	protected LinearLayoutManager layoutManager;

	/**
	 * The four menu flags gate both the context-menu entries added in populateContextMenu and the
	 * handling of those entries in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * True from showTrackInfo until the info dialog is confirmed or cancelled; saved across
	 * recreation, and a restored true value forces a fresh playlist load in onCreate.
	 */
	boolean showingTrackInfo;
	/**
	 * Chooses the playlist path: true sends loading, expanding and saving through the playlist
	 * manager, false builds the playlist directly from the resource arrays.
	 */
	private boolean playlistExpandable;
	// Refresh playlist
	private MenuItem refreshItem;
	/**
	 * Whether the options menu keeps its refresh item; set from playlistExpandable and saved
	 * across recreation.
	 */
	private boolean refreshNeeded;
	// The action bar item is re-created on orientation change so the
	// progress has to be started again once it exists.
	private boolean progressPending;
	/////////////////////////
	// Share option
	private boolean shareOptionEnabled = true;

	/////////////////////////
	// Main playlist
	private Playlist playlist;

	/////////////////////////
	// Track info dialog stuff
	MetadataTask pendingTask;
	/**
	 * Track whose info is being fetched; parcelled into the saved state so that a fetch under way
	 * is started again after recreation.
	 */
	AudioItem pendingItem;

	/**
	 * Last HTML we got to make getting track info faster.
	 */

	volatile String lastBadHtml;
	// For caching
	private ActiveDialogHolder cacheHelper;
	/**
	 * Set only by cacheConnection; the context-menu cache actions fall back to starting
	 * AudioCacheService with an intent when it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;					// true if bound to cache service instance
	private CacheSyncTask cacheSyncTask;
	// Control views
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created with the activity, so posted runnables run on the main thread; task callbacks use it
	 * to change dialogs outside onPrepareDialog.
	 */
	private final Handler handler = new Handler();
	// Auto-launch
	private int autoPlayTrack = -1;
	// Ringtone setting receiver
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * pendingRequestCode and pendingTrackIndex carry a ringtone request across the permission
	 * dialogs and the system settings page; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so quick repeated mode changes update the text already on
	 * screen instead of queueing new toasts.
	 */
	private Toast toast = null;
	// Text and foreground tint color
	private int textColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	// If true we're bound to the service
	private boolean serviceBound = false;
	// True once a bind has been requested
	private boolean serviceBindRequested = false;
	/**
	 * Phase of the blink: the next tick shows the time label when true and hides it when false.
	 */
	private boolean blinkVisible = false;
	private int rotation = -1;

	// The service connection instance that runs when the service is bound
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Takes the service from the binder, redraws, then reconciles playlists: a non-empty
		// matching service playlist is adopted so both sides share one object, an empty or absent
		// one is replaced by ours, and a different non-empty one is left alone. Any auto-play
		// request is then handled.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to the service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			// The binder exposes the service through serviceReference; the later null checks on
			// audioService cover a missing instance.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service that is busy with another, non-matching playlist keeps it, so
				// connecting from this screen does not interrupt that playback.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						// Adopting the service's instance means later index and mode changes made
						// here act on the very object the service plays from.
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setCacheEnabled(false);
						PlaylistAdapter pa = (PlaylistAdapter) playlistView.getAdapter();
						if (pa != null) {
							pa.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service doesn't have a playlist so assign it to our playlist
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setCacheEnabled(false);
				}

				// Starts the requested track only if the service is stopped, or paused on a
				// different playlist. Example: paused on this playlist at track 3 with
				// AutoPlayTrack 0, nothing is started and the paused track stays.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					// Cleared whether or not playback started, so a later reconnect does not
					// replay the request.
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if ( autoPlayPending ) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateModeIcons();
		}

		// Only the bound flag is cleared; the audioService reference itself stays until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService; connecting moves the service to the shared cache file and
	 * folds in entries from this screen's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;

			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// The shared file is selected first, so the entries merged from this screen's file end
			// up in it before that file is deleted.
			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio556422_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// The dialog holder is dropped together with the cache connection.
			cacheHelper = null;
		}
	};

	/**
	 * Blinks the current time displayed to indicate that the current track is
	 * paused as opposed to not playing.
	 */

	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// Called by BlinkTimer on each tick; it alternates the time label between visible and
		// invisible and does nothing while the label has not been looked up.
		@Override
		public final void run()
		{
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar position to indicate the current audio time
	 */

	private Runnable progressUpdater = new Runnable()
	{
		// Polls the service for the playback position, moves the seek bar and label, and reposts
		// itself one second later while the service is playing; updatePlaybackUi starts it again
		// after a pause.
		@Override
		public final void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					// -1 means the service has no position; the label then shows 0:00 and the bar,
					// which clamps to its range, drops to its minimum.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					// Keep updating while playing
					if (audioService.isPlaying()) {
						// Posted on the seek bar, and stopped once onStop clears seekBar because
						// the next run finds it null.
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	}
	;

	/**
	 * Returns true if the parent activity is reachable
	 */

	@Override
	protected boolean isParentReachable()
	{
		// Answers from the static checker shared by all instances of this screen, with the
		// "material" key.
		return parentReachability.isReachable(this, "material");
	}

	/**
	 * Returns the parent activity hierarchy as a list of class names.
	 *
	 * @return
	 *		The parent activity hierarchy.
	 */

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio556422_activity_title);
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
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Builds the controls and list, restores saved state, then chooses between waiting on a busy
	 * playlist manager, asking it to load a saved playlist, or building the playlist directly from
	 * resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Fetched here because onStart registers every receiver with it and onStop unregisters
		// them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio556422_activity_title);

		// The controls bar is a ViewStub inflated on demand; with NO_ID as the inflated id the
		// inflated root keeps the id from its own layout, which onToolbarSwatchReady later looks
		// up.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because updatePlayPauseButtons toggles their
		// visibility often; the other buttons are only wired to this click listener.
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
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton playlistMode = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (playlistMode != null) {
			playlistMode.setOnClickListener(this);
		}
		ImageButton repeatMode = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatMode != null) {
			repeatMode.setOnClickListener(this);
		}

		// Get a handle to the RecyclerView
		playlistView = (RecyclerView) findViewById(R.id.recycler);

		playlistView.setHasFixedSize(true);

		// Connect the list and the layout manager
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager( layoutManager );
		// Only resolved when not already set, leaving a chosen label resource in place.
		if (appLabelRes == -1) {
			appLabelRes = AppLabels.getDefaultLabelRes(this);
		}

		// Get any saved settings
		boolean restoringTrackInfo;
		// Restores the state written by onSaveInstanceState, reading back the same keys.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// The key must stay identical to the one used in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A parcelled item means a track-info fetch was under way, which counts as restoring
			// track info and forces a fresh playlist load below.
			if (pendingItem != null) {
				restoringTrackInfo = true;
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
				// Restores both the visible title and statusText, which later broadcasts compare
				// against the no_track text.
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested; a non-negative index is played once both service
			// and playlist are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;
		// Get the saved playlist and update the display

		if (Audio556422_PlaylistManager.isLoadingOrExpanding(this)) {
			// The manager is already busy, typically after a rotation, so no new request is made;
			// the result arrives later through PlaylistManagerReceiver. Only a fresh launch
			// recomputes the expandable flag; a restored one keeps its saved value.
			if (savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio556422_track_types, R.array.Audio556422_track_files);

				refreshNeeded = playlistExpandable;
			}
			// Progress is shown while expanding but not while loading; without a menu yet,
			// showRefreshProgress just records it as pending.
			if (Audio556422_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}

		} else {
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Audio556422_track_types, R.array.Audio556422_track_files);

			// An expandable playlist is not built here; the field stays null until the manager
			// broadcasts its result.
			if (playlistExpandable) {
				refreshNeeded = true;
				// Reload the playlist if it is older than a day, or always while restoring track info
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
			} else {
				// Create the main playlist from the track resources

				Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
				// The same id is given to the empty playlist that expandPlaylist hands to the
				// manager.
				b.id = "Audio556422/playlist_999355_841869_556422";
				Playlist.PlaylistBuilder builder = b.addTracks(this,
					R.array.Audio556422_track_files,
					R.array.Audio556422_track_titles,
					R.array.Audio556422_track_descriptions,
					R.array.Audio556422_track_types
				);
				// Shuffle and repeat come from the mode preferences, so a freshly built playlist
				// starts in the last chosen modes.
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				// The class name is used as the playlist owner.
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();

				refreshPlaylistView();
			}
		}

		// This activity needs access to the stream volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Configure ads
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// White is the sentinel for taking text and accent colours from the toolbar theme.
		applyToolbarColors(Color.WHITE);

	}

	/**
	 * textColor tints the transport buttons, title and time labels; accentColor tints the shuffle
	 * and repeat indicators, which show the off state in the accent and the active state in
	 * textColor.
	 */
	private void applyToolbarColors(int color)
	{
		// Color.WHITE (-1) means use the colors of the toolbar theme
		if (color == Color.WHITE) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			textColor = color;
		}

		accentColor = textColor;
		// The accent falls back to the text colour when the activity has no toolbar theme
		// attribute.
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), textColor);
		}

		ImageView p = (ImageView) findViewById(R.id.play);
		if (p != null) {
			p.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView ps = (ImageView) findViewById(R.id.pause);
		if (ps != null) {
			ps.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tt = (TextView) findViewById(R.id.track_title);
		if (tt != null) {
			tt.setTextColor(textColor);
		}
		TextView tc = (TextView) findViewById(R.id.time_current);
		if (tc != null) {
			tc.setTextColor(textColor);
		}
		ImageView pv = (ImageView) findViewById(R.id.prev);
		if (pv != null) {
			pv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nx = (ImageView) findViewById(R.id.next);
		if (nx != null) {
			nx.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pm = (ImageView) findViewById(R.id.indicator_shuffle);
		if (pm != null) {
			pm.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView rm = (ImageView) findViewById(R.id.indicator_repeat);
		if (rm != null) {
			rm.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tl = (TextView) findViewById(R.id.time_total);
		if (tl != null) {
			tl.setTextColor(textColor);
		}
	}

	/**
	 * A white swatch is ignored, leaving the bar background as it is, while the title text colour
	 * is still applied to the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
	{
		if (swatchColor != Color.WHITE) {
			toolbarSwatch = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarSwatch);
			}
		}
		applyToolbarColors(titleTextColor);
	}

	/**
	 * Binds to the audio service, registers the three local receivers, then redraws; the redraw
	 * shows the idle state until onServiceConnected repeats it with a service.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBindRequested stops a second bindService call while the first connection callback
		// is still outstanding.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.selratia.abdellah_mani3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selratia.abdellah_mani3.extra.PLAYER_TYPE", 0);
			// Binding this way automatically creates the service if it isn't started
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		// Covers state, now-playing text, position, track and error broadcasts from the service.
		if (audioReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.selratia.abdellah_mani3.broadcast.STATE_CHANGED");
			iFilter.addAction("com.selratia.abdellah_mani3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.selratia.abdellah_mani3.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.selratia.abdellah_mani3.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.selratia.abdellah_mani3.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, iFilter);
			}
		}

		// Receives the results of SetRingtoneService.
		if (ringtoneReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.selratia.abdellah_mani3.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.selratia.abdellah_mani3.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, iFilter);
			}
		}

		// Receives load, not-loaded, saved, expanded and error results for this screen's playlist
		// manager.
		if ( playlistReceiver == null ) {
			IntentFilter iFilter = new IntentFilter("com.selratia.abdellah_mani3.Audio556422.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.selratia.abdellah_mani3.Audio556422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.selratia.abdellah_mani3.Audio556422.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.selratia.abdellah_mani3.Audio556422.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.selratia.abdellah_mani3.Audio556422.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, iFilter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * For an expandable playlist coming back from the stopped state: a manager status of EXPANDED
	 * triggers a new expansion, and SAVED triggers a load that accepts a saved file at most one
	 * day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();

			// Other statuses, such as a load or expansion still running, start nothing new.
			PlaylistStatus status = Audio556422_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// Reload the playlist if it is older than a day
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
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
		super.onPause();

		// Saves the list scroll position and current track before the activity may be stopped.
		savePlaylistPosition();
		// Reset back to false
		configurationChanging = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the playlist, cancels cache syncing, unbinds from the service and unregisters the
	 * receivers, undoing onStart so the next onStart starts from a clean state.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable) {
			// Skipped while the manager is saving or expanding; an expansion already saves its own
			// result.
			if (!Audio556422_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// The cache sync task reads activity fields, so it is cancelled before the service
		// reference goes stale.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service

		if (serviceBound || serviceBindRequested) {
			// Unbinds when a bind was merely requested too, since bindService already registered
			// the connection; both flags reset so onStart binds again.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached title view makes updatePlaybackUi reload the title, and dropping the
		// seek bar ends progressUpdater at its next tick.
		titleView = null;
		seekBar = null;

		// Collapses the refresh item and clears any pending progress request.
		hideRefreshProgress();
	}

	/**
	 * Cancels a running metadata task so its callback cannot show a dialog on a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy()
	{
		// Cancel any pending track info task
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		// The service reference is dropped only here; onServiceDisconnected keeps it.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks the teardown as a configuration change; onPause sets the flag back to false.
		configurationChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back; the track-info scroll offset is read from the live
	 * dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Reads the current scroll offset straight from the dialog, because the field only holds
		// the value last restored.
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	//
	// To refresh the playlist we start the PlaylistManager with an intent to expand
	// the playlist; it broadcasts the result when it has finished.
	//

	private void expandPlaylist()
	{
		// Uses the application context, so the request does not depend on this activity instance.
		Intent playlistIntent = new Intent("com.selratia.abdellah_mani3.Audio556422.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio556422_PlaylistManager.class
		);

		// The manager is seeded with an empty playlist that carries this screen's id, load mode,
		// modes and owner class before the expand request starts.
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
		b.id = "Audio556422/playlist_999355_841869_556422";
		b.loadMode = Playlist.LoadMode.AUTOMATIC;
		b.shuffleMode = getShuffleMode();
		b.repeatMode = getRepeatMode();
		b.ownerClassName = this.getClass().getName();
		Audio556422_PlaylistManager.setCurrentPlaylist(b.build());

		// The manager receives resource ids rather than contents, so it reads the four arrays
		// itself.
		playlistIntent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio556422_track_files);
		playlistIntent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio556422_track_titles);
		playlistIntent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio556422_track_descriptions);
		playlistIntent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio556422_track_types);
		// The same file name is used by loadPlaylist, savePlaylist and the cached-play load
		// intent.
		playlistIntent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.FILENAME", "Audio556422_playlist.json");
		// Asks the manager to save once expanded, which is why the expanded branch of the receiver
		// does not save.
		playlistIntent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playlistIntent);

		// Stays up until the receiver gets PLAYLIST_EXPANDED or an expanding error.
		showRefreshProgress();
	}

	private void refreshPlaylistView()
	{
		// Returns early when the list has not been looked up yet.
		if (playlistView == null) {
			return;
		}

		// The adapter is created once with this activity as context and listeners; later calls
		// only give it the current playlist.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio556422));
		} else {
			PlaylistAdapter pa = (PlaylistAdapter) playlistView.getAdapter();
			if (pa != null) {
				pa.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the first fully visible row saved by savePlaylistPosition, or to the top
			// when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play waits for both the service and the playlist; this check and the one in
		// onServiceConnected make whichever arrives second start it. Without a request it returns,
		// leaving autoPlayPending untouched.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean serviceHasThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceHasThisPlaylist)) {
					// The audio service isn't doing anything or it is paused with a different playlist than ours
					playTrack(autoPlayTrack);
				}
				// Cleared even when the service was busy, so the request is tried once.
				autoPlayTrack = -1;
			} else if ( autoPlayPending ) {
				boolean serviceHasThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceHasThisPlaylist)) {
					// The audio service isn't doing anything or it is paused with a different playlist than ours
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}

	}

	/**
	 * Negative positions, such as a row with no adapter position, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0) {
			return;
		}
		playTrack(position);
	}

	/**
	 * Moves the current index, gives the playlist to the service and sends the play action with
	 * the index; when no row or no service exists, only the index changes.
	 */
	private void playTrack(int position)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter pa = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem track = pa != null ? (AudioItem) pa.getItem(position) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);	// let the Service know about the new playlist and new position
			audioService.resumePosition = 0;
			audioService.setCacheEnabled(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selratia.abdellah_mani3.extra.TRACK_INDEX", position);
			startService(intent);

			// With the title view cleared, updatePlaybackUi looks it up again and replaces the
			// title with the new now-playing text.
			titleView = null;

			// Make sure we're bound to the service again

			if (!serviceBound) {
				// Rebinds with the play intent and returns, because onServiceConnected redraws
				// once the connection exists.
				serviceBindRequested = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * A fixed file name not tied to this class, unlike getPreferences used for the scroll
	 * position, which is stored per activity.
	 */
	private SharedPreferences getModePreferences()
	{
		return getSharedPreferences("com.selratia.abdellah_mani3.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the playlist, the icon and the preferences in that order;
	 * commit writes synchronously, so getRepeatMode reads the new value right away.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Without a bound service, only the local playlist and the preference change.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs = getModePreferences();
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
	 * Shuffling reorders the local playlist; the service's playlist is reshuffled only if its
	 * order now differs, which skips a second shuffle when both share one object.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Stays null without a service or when the service holds no playlist.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// With no local playlist, the service playlist is shuffled unconditionally.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getModePreferences();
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
	 * The stored preference wins and defaults to OFF; the playlist and service fall-backs apply
	 * only when no preference object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		// The saved preference takes priority

		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
			// constant name.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// Fall back to the playlist or the service

		if (mode == null) {
			// The playlist is checked before the service, and OFF is the last resort.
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
	 * Same order as getRepeatMode, with SEQUENTIAL as the preference default and the last resort.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		// The saved preference takes priority

		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// Fall back to the playlist or the service

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				// Returns at once here, unlike getRepeatMode, which assigns and falls through.
				return Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, the player state and the current track in this
	 * activity's private preferences; refreshPlaylistView reads back the row.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null ) {
			// NO_POSITION (-1) is returned when no row is fully visible, for example with an empty
			// list, and is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( index == RecyclerView.NO_POSITION ){
				index = 0;
			}
			// Store the current position in the preferences object
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// The player state is stored by enum name, alongside the current index.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the options menu, shows share as an action or removes it, and keeps the refresh
		// item only when refreshNeeded; the kept item is stored so showRefreshProgress can expand
		// it.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// A refresh started before the menu existed left progressPending set, and the progress is
		// started here once the item exists.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if ( progressPending ) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs before each display of the menu, so the radio checks reflect the modes stored in
		// preferences at that moment.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// SEQUENTIAL checks the off entry; any other shuffle mode checks the on entry.
				MenuItem item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
				if (item != null) {
					// Sets shuffle mode radio buttons
					item.setChecked(true);
				}
			}
		}

		// ONE_TRACK and ALL_TRACKS map to their entries; OFF and any other mode check the off
		// entry.
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				MenuItem item = null;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case ONE_TRACK: item = subMenu.findItem(R.id.repeat_mode_single); break;
					case ALL_TRACKS: item = subMenu.findItem(R.id.repeat_mode_all); break;
					default: item = subMenu.findItem(R.id.repeat_mode_off); break;
				}
				if (item != null) {
					// Sets repeat mode radio buttons
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean handled = false;
		// handled decides whether the superclass also sees the item; the shuffle cases leave it
		// false, so the result comes from the superclass.
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

			// The scroll position is saved first so the refreshed list reopens at the same row.
			case R.id.refresh:
				handled = true;
				savePlaylistPosition();	// saved so the list defaults to the current item
				expandPlaylist();
			break;

			case R.id.stop:
				handled = true;
				if ( audioService != null ) {
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService(intent);
				}
			break;

			// Shuffle changes from the menu show no toast, unlike the indicator button.
			case R.id.shuffle_mode_off:
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);	// silent
			break;

			case R.id.shuffle_mode_on:
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);	// silent
			break;

			// Without a playlist the repeat entries do nothing here and are passed on to the
			// superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);	// silent
				}
			break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);	// silent
				}
			break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);	// silent
				}
			break;

			case R.id.share:
				handled = true;
				// Share text is built from the service's now-playing text plus the track address
				// for URL tracks, else from the current playlist item, else from the app label.
				// Example: now playing "Song A" from a URL track gives the listening_to text for
				// "Song A" followed by a space and the address.
				String trackName = "";
				if (audioService != null && audioService.hasTrack()) {
					String whole = audioService.getNowPlayingText();
					if (whole != null && whole.length() > 0 && !whole.equals(getString(R.string.no_track))) {
						trackName = getString(R.string.listening_to, whole);
					}
					// The address is appended even when no now-playing text was found, giving the
					// address alone.
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isUrl()) {
						if (trackName.length() > 0) {
							trackName = trackName + " ";
						}
						trackName = trackName + track.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// describeItem returns an empty string for an item with no title and no
					// address, which falls through to the app label.
					trackName = describeItem(playlist.getCurrentItem());
				}
				if (trackName.length() == 0) {
					trackName = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelRes));
				}
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, trackName);
				startActivity(sharingIntent);
			break;
		}

		// Unhandled items, and items marked unhandled above, go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True when the service's playlist matches this one, whether the service is playing, paused or
	 * stopped.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null && playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Handler for the track context menu items
	 */

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index and the group id carries the action, as set up in
		// populateContextMenu; handled groups return true even when nothing was done.
		int menuId = item.getItemId();

		// -1 means no track index was attached.
		if ( menuId == -1 ) {
			return super.onContextItemSelected(item);	// nothing was set
		}

		// Groups 1 to 3 need permission to change system settings before the storage permission;
		// without it the system settings page is opened first.
		switch (item.getGroupId())
		{
			default:
				return super.onContextItemSelected(item);	// nothing was set

			case 1:		// set as ringtone
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, menuId);
					} else {
						requestWriteSettingsPermission(1, menuId);
					}
				}
			break;

			case 2:		// set as notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, menuId);
					} else {
						requestWriteSettingsPermission(2, menuId);
					}
				}
			break;

			case 3:		// set as alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, menuId);
					} else {
						requestWriteSettingsPermission(3, menuId);
					}
				}
			break;

			// Builds the share text from describeItem, falling back to the app label, and reports
			// a missing item or playlist with a toast.
			case 4:		// share
				Intent intent = null;
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem track = playlist.getItem( menuId );
						if (track != null) {
							String trackName = describeItem(track);
							if (trackName.length() == 0) {
								trackName = getString(R.string.listening_to, AppLabels.getLabel(Audio556422.this, appLabelRes));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackName);
						} else {
							Toast.makeText(Audio556422.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio556422.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}

			break;

			// The fetch is not started here; showDialog(3) leads to onPrepareDialog, which starts
			// it for pendingItem.
			case 6:	// get track info
				if (playlist != null) {
					AudioItem track = playlist.getItem(menuId);

					if (track != null) {
						pendingItem = track;
						showDialog( 3 );
					}
				}
			break;

			// Downloads the track and plays it afterwards; the download gets a pending service
			// intent with the play action, track index, playlist id, manager prefix and title,
			// plus a nested pending intent that reloads the saved playlist.
			case 11: // play cached file
				if (playlist != null) {
					AudioItem track = playlist.getItem(menuId);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// Distinct request codes from IdGenerator keep the two pending intents
						// from being merged with earlier ones that share the same intent.
						int requestCode = IdGenerator.next();
						final Playlist selectedPlaylist = playlist;
						final String fileTitle = track.title;
						final Intent playIntent = new Intent("com.selratia.abdellah_mani3.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.selratia.abdellah_mani3.extra.TRACK_INDEX", menuId);
						playIntent.putExtra("com.selratia.abdellah_mani3.extra.PLAYER_TYPE", 0);
						if (selectedPlaylist != null) {
							playIntent.putExtra("com.selratia.abdellah_mani3.extra.PLAYLIST_ID", selectedPlaylist.id);
						}
						playIntent.putExtra("com.selratia.abdellah_mani3.extra.PLAYLIST_MANAGER_PREFIX", Audio556422_PlaylistManager.getActionPrefix());
						if (fileTitle != null && !fileTitle.isEmpty()) {
							playIntent.putExtra("com.selratia.abdellah_mani3.extra.TITLE", fileTitle);
						}
						// The load intent points at the same file that savePlaylist writes.
						Intent playlistIntent = Audio556422_PlaylistManager.createLoadIntent(this, "Audio556422_playlist.json");
						playIntent.putExtra("com.selratia.abdellah_mani3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
						// A null PendingIntent is reported as being unable to start the audio
						// service.
						final PendingIntent autoPlayIntent = PendingIntent.getService(
							this,
							requestCode,
							playIntent,
							0
						);
						if (autoPlayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						} else {
							// Without a bound cache service, the download request goes to
							// AudioCacheService through an intent carrying the same autoplay data.
							if (audioCacheService != null) {
								audioCacheService.startDownload(track.uri, false, true, autoPlayIntent);
							} else {
								Intent serviceIntent = new Intent("com.selratia.abdellah_mani3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.selratia.abdellah_mani3.extra.FROM_URI", track.uri);
								serviceIntent.putExtra("com.selratia.abdellah_mani3.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.selratia.abdellah_mani3.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(serviceIntent);
							}
						}
					}
				}
				break;

			// Caches the file without playing it; live streams and non-downloadable items are
			// skipped.
			case 12: // cache for offline use
				if (playlist != null) {
					AudioItem track = playlist.getItem(menuId);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(track.uri);
						} else {
							Intent serviceIntent = new Intent("com.selratia.abdellah_mani3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.selratia.abdellah_mani3.extra.FROM_URI", track.uri);
							serviceIntent.putExtra("com.selratia.abdellah_mani3.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
			break;

			// Cancelling works only with a bound cache service; there is no intent fall-back here.
			case 13: // remove from cache
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem track = playlist.getItem(menuId);
						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}
				}
			break;

			// Group 14 and group 15 both go through playTrack.
			case 14: // goto track
				playTrack(menuId);
			break;

			case 15: // play now
				playTrack(menuId);
			break;

			// Pause and stop act only when the service plays this playlist and the chosen row is
			// its current track, so another screen's playback is not affected.
			case 16: // pause audio service
				if ( audioService != null ) {
					if ( playlist != null ) {
						// Only if the service is playing this item of our playlist
						if ( playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId) ) {
							audioService.resumePosition = 0;
							audioService.setCacheEnabled(false);
							Intent serviceIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
							startService(serviceIntent);
						}
					}
				}
			break;

			case 17: // stop audio service
				if ( audioService != null ) {
					if ( playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
						// Only if the service is playing this item of our playlist
						audioService.resumePosition = 0;
						audioService.setCacheEnabled(false);
						Intent serviceIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
						startService(serviceIntent);
					}
				}
			break;

			// For the current track the service seeks to 0 and the cached progress resets; for
			// other rows only the cached progress resets. The list redraws only when one of these
			// happened.
			case 18: // rewind to the start
				if ( audioService != null ) {
					if ( playlist != null ) {
						boolean notify = false;
						if ( playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId) ) {
							notify = true;
							// Only if the service is playing this item of our playlist
							audioService.resumePosition = 0;
							audioService.setCacheEnabled(false);
							audioService.seekTo(0);
							if ( audioCacheService != null ) {
								audioCacheService.setProgress(playlist.getUri(menuId), 0);
							}
						} else {
							// Resetting another row's progress needs the bound cache service.
							if ( audioCacheService != null ) {
								audioCacheService.setProgress( playlist.getUri(menuId), 0 );
								notify = true;
							}
						}
						if ( notify ) {
							// Refresh the list view
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
			break;

			case 19: // delete the cached file
				if (playlist != null) {
					AudioItem track = playlist.getItem(menuId);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(track.uri);
						} else {
							Intent serviceIntent = new Intent("com.selratia.abdellah_mani3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.selratia.abdellah_mani3.extra.FROM_URI", track.uri);
							startService(serviceIntent);
						}
					}
				}
			break;
		}

		return true;
	}

	/**
	 * Asks for external storage write access before setting a tone; the request is stored in
	 * fields so the permission result or the rationale dialog can finish it.
	 */
	private void requestRingtonePermission(int requestCode, int itemIndex)
	{
		// Remember what we're trying to do so it can be completed in onRequestPermissionsResult
		pendingRequestCode = requestCode;
		pendingTrackIndex = itemIndex;

		// Without the permission, a rationale dialog is shown first when the platform says one is
		// due; otherwise the system request starts directly.
		if ( ContextCompat.checkSelfPermission(Audio556422.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
			if ( ActivityCompat.shouldShowRequestPermissionRationale(Audio556422.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
				showPermissionDialog(
					getString( R.string.file_save_permission_request ),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int button)
						{
							switch( button )
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored request code, which
									// onRequestPermissionsResult maps back to the tone type.
									ActivityCompat.requestPermissions(
										Audio556422.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode
									);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining the rationale clears the pending request, so
									// nothing happens afterwards.
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(Audio556422.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {	// permission already granted so just go do it
			// Request codes 1, 2 and 3 map to ringtone, notification and alarm tones; the state is
			// cleared after the call.
			switch ( requestCode )
			{
				case 1:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

				case 2:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

				case 3:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Reset the state
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the button argument; cancelling via
	 * back goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, buttonListener)
			.setNegativeButton(android.R.string.cancel, buttonListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Codes 1 to 3 finish the stored request only if the first result is a grant; the pending
	 * state is cleared in every case, including for codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch ( requestCode )
		{
			// Cases are the request codes we passed; complete the operation if permission was granted.

			case 1:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			break;

			case 2:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			break;

			case 3:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Reset the state
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On API 23 and above, changing system tones needs the write-settings grant, which only the
	 * system settings page can give; onActivityResult picks the request up again with code 50.
	 */
	private void requestWriteSettingsPermission(int requestCode, int menuId)
	{
		// Remember what we're trying to do so it can be completed in onActivityResult
		pendingRequestCode = requestCode;
		pendingTrackIndex = menuId;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int button)
				{
					switch( button )
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.selratia.abdellah_mani3"));
							// Request code 50 is the one onActivityResult checks.
							startActivityForResult(intent, 50);
						break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;

				}
			}
		);
	}

	private boolean canWriteSettings()
	{
		// Below API 23 (M) the grant is not a runtime one, so this returns true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Returning from the settings page with the grant continues into the storage
			// permission step with the stored request; without it the request is dropped.
			case 50:	// returned from the write settings page
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					// Reset the state
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	////////////////////////////////////////////////////////////////////////////

	private boolean isNewHtml(String uri)
	{
		// Holds the last stream whose status page could not be read; a repeat of it skips the
		// network fetch.
		if ( uri == null || uri.equals(lastBadHtml) ) {
			return false;
		}
		// Only one failed address is remembered, so after a second stream fails the first one is
		// fetched again.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch ( id )
		{
			// Managed dialogs: id 2 shows the track info and id 3 the fetch progress; they are
			// built once here and filled in onPrepareDialog each time they are shown.
			case 2:	// track info
				LayoutInflater inflater = LayoutInflater.from(this );
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null );

				dialog = new AlertDialog.Builder( this )
					.setTitle( R.string.track_info_dialog_title )
					.setView( trackInfoView )
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int button)
							{
								showingTrackInfo = false;
							}
						}
					).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}
					).create();
			break;

			// Cancelling aborts the fetch and removes the dialog, so the next showDialog(3) builds
			// it anew.
			case 3:	// getting track info
				ProgressDialog progressDialog = new ProgressDialog( this );
				dialog = progressDialog;
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface dialog)
						{
							if ( pendingTask != null ) {
								pendingTask.cancel( true );
								pendingTask = null;
								pendingItem = null;
								removeDialog( 3 );
							}
						}
					}
				);
			break;

			default:
				dialog = super.onCreateDialog( id );
			break;
		}
		return dialog;
	}

	/**
	 * Called every time the dialog is to be displayed.
	 * @param dialogId
	 *		The dialog identifier.
	 */

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		// Dialog 2 is filled from the stored fields; dialog 3 starts the metadata fetch for
		// pendingItem.
		super.onPrepareDialog( dialogId, dialog );

		if ( dialogId == 2 ) {
			// A recreated dialog that is no longer marked as showing is left unfilled.
			if ( !showingTrackInfo || trackInfoView == null ) {
				return;
			}

			TextView t = (TextView) trackInfoView.findViewById( R.id.title_text );
			if (t != null) {
				if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
					t.setText(trackInfoTitle);
				} else {
					t.setText(getString(R.string.track_has_no_title));
				}
			}

			// Artist, album, year, stream status and description each show their heading, divider
			// and text only when their value is non-empty, and are hidden otherwise.
			View heading;
			View line;
			TextView valueText;

			heading = trackInfoView.findViewById( R.id.artist_heading );
			line = trackInfoView.findViewById( R.id.artist_line );
			valueText = (TextView) trackInfoView.findViewById( R.id.artist_text );

			if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
				if ( heading != null ) {
					heading.setVisibility( View.VISIBLE );
				}
				if ( line != null ) {
					line.setVisibility( View.VISIBLE );
				}
				if ( valueText != null ) {
					valueText.setText( trackInfoArtist );
					valueText.setVisibility(View.VISIBLE);
				}
			} else {
				if ( heading != null ) {
					heading.setVisibility( View.GONE );
				}
				if ( line != null ) {
					line.setVisibility( View.GONE );
				}
				if ( valueText != null ) {
					valueText.setVisibility(View.GONE );
				}
			}

			heading = trackInfoView.findViewById( R.id.album_heading );
			line = trackInfoView.findViewById( R.id.album_line );
			valueText = (TextView) trackInfoView.findViewById( R.id.album_text );

			if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
				if ( heading != null ) {
					heading.setVisibility( View.VISIBLE );
				}
				if ( line != null ) {
					line.setVisibility( View.VISIBLE );
				}
				if ( valueText != null ) {
					valueText.setText( trackInfoAlbum );
					valueText.setVisibility(View.VISIBLE);
				}
			} else {
				if ( heading != null ) {
					heading.setVisibility( View.GONE );
				}
				if ( line != null ) {
					line.setVisibility( View.GONE );
				}
				if ( valueText != null ) {
					valueText.setVisibility(View.GONE );
				}
			}

			heading = trackInfoView.findViewById( R.id.year_heading );
			line = trackInfoView.findViewById( R.id.year_line );
			valueText = (TextView) trackInfoView.findViewById( R.id.year_text );

			if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
				if ( heading != null ) {
					heading.setVisibility( View.VISIBLE );
				}
				if ( line != null ) {
					line.setVisibility( View.VISIBLE );
				}
				if ( valueText != null ) {
					valueText.setText( trackInfoYear );
					valueText.setVisibility(View.VISIBLE);
				}
			} else {
				if ( heading != null ) {
					heading.setVisibility( View.GONE );
				}
				if ( line != null ) {
					line.setVisibility( View.GONE );
				}
				if ( valueText != null ) {
					valueText.setVisibility(View.GONE );
				}
			}

			heading = trackInfoView.findViewById( R.id.shoutcast_heading );
			line = trackInfoView.findViewById( R.id.shoutcast_line );
			valueText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );

			if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
				if ( heading != null ) {
					heading.setVisibility( View.VISIBLE );
				}
				if ( line != null ) {
					line.setVisibility( View.VISIBLE );
				}
				if ( valueText != null ) {
					valueText.setText( trackInfoShoutcast );
					valueText.setVisibility(View.VISIBLE);
				}
			} else {
				if ( heading != null ) {
					heading.setVisibility( View.GONE );
				}
				if ( line != null ) {
					line.setVisibility( View.GONE );
				}
				if ( valueText != null ) {
					valueText.setVisibility(View.GONE );
				}
			}

			heading = trackInfoView.findViewById( R.id.description_heading );
			line = trackInfoView.findViewById( R.id.description_line );
			valueText = (TextView) trackInfoView.findViewById( R.id.description_text );

			if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
				if ( heading != null ) {
					heading.setVisibility( View.VISIBLE );
				}
				if ( line != null ) {
					line.setVisibility( View.VISIBLE );
				}
				if ( valueText != null ) {
					valueText.setText( trackInfoDescription );
					valueText.setVisibility(View.VISIBLE);

					// Restore the saved scroll position
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
					// Scrolling is posted because before layout the view has no content height and
					// would clamp the offset to 0.
					if ( scrollView != null ) {
						scrollView.post(
							new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							}
						);
					}
				}
			} else {
				if ( heading != null ) {
					heading.setVisibility( View.GONE );
				}
				if ( line != null ) {
					line.setVisibility( View.GONE );
				}
				if ( valueText != null ) {
					valueText.setVisibility(View.GONE );
				}
			}

		} else if ( dialogId == 3 ) {

			// Live streams fetch stream status over HTTP unless the address failed last time,
			// assets read their bundled file, and other items read metadata from the address; each
			// result goes to showTrackInfo.
			final AudioItem item = pendingItem;

			if ( item != null ) {
				// Live streams need a status page, unlike files, which carry their metadata.
				if ( item.type.isLiveStream() ) {
					if ( isNewHtml(item.uri) ) {
						pendingItem = item;
						MetadataTask.Callback listener = new MetadataTask.Callback() {
							@Override
							public void onComplete(ShoutcastInfo info) {
								if (info == null) {
									// A null result marks the address as failed, so asking again
									// for the same stream shows empty info without a network
									// fetch.
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, info);
							}
						};
						HttpMetadataTask httpTask = new HttpMetadataTask(listener);
						pendingTask = httpTask;
						httpTask.execute(item.uri);
						return;
					}
					// The stream failed last time, so empty info is shown straight away.
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				pendingItem = item;
				MetadataTask.Callback listener = new MetadataTask.Callback() {
					@Override
					public void onComplete(ShoutcastInfo info) {
						showTrackInfo(item, info);
					}
				};

				// Asset items are opened from the app's bundled assets instead of over the
				// network.
				if (item.isAsset()) {
					final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					pendingTask = assetTask;
					try {
						String filename = item.uri;
						// A playlist folder prefixes the file name; folder "audio" with item
						// "a.mp3" opens "audio/a.mp3".
						String folderName = playlist.folder;
						if (folderName != null && !"".equals(folderName)) {
							filename = folderName + "/" + filename;
						}
						assetTask.execute(getAssets().openFd(filename));
					} catch (IOException e) {
						// The asset is missing so there is no information for this item
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if ( handler != null ) {
							// Posted so that the progress dialog is removed after onPrepareDialog
							// returns instead of while it is being prepared.
							handler.post(
								new Runnable() {
									@Override
									public void run() {
										removeDialog( 3 );
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								}
							);
						}
					}
					return;
				}
				UrlMetadataTask readTask = new UrlMetadataTask(listener);
				pendingTask = readTask;
				readTask.execute(item.uri);
			} else {
				// With no item to fetch, the progress dialog is removed, again after preparing has
				// finished.
				if ( handler != null ) {
					handler.post(
						new Runnable() {
							@Override
							public void run() {
								removeDialog( 3 );
							}
						}
					);
				}
			}
		}
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// Clears the pending fetch first, so a recreation from this point does not start it again.
		pendingTask = null;
		pendingItem = null;
		if ( handler != null ) {
			handler.post(
				new Runnable() {
					@Override
					public void run()
					{
						removeDialog( 3 );
						setTrackInfo(item, info);
						// New info starts scrolled to the top; a stored offset is meant for
						// recreation of the open dialog.
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog( 2 );
					}
				}
			);
		}
	}

	private void setTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		// Null info, or the object returned by ShoutcastInfo.empty(), gives just the item title
		// and no stream status block.
		if ( info != null && info != ShoutcastInfo.empty() ) {
			String newLine = System.getProperty("line.separator");
			// A song title is appended after a blank line; item "Radio One" with song "Live Set"
			// gives "Radio One", an empty line, then "Live Set".
			if ( info.getSongTitle().length() > 0 ) {
				trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// A serverStatus of 0 shows the offline text; any other value shows online, followed
			// by current and unique listeners, peak, maximum and bitrate on separate lines.
			trackInfoShoutcast =
				getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
				getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
				getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
				getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
				getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Cleared so onPrepareDialog hides those three sections; the description comes from the
		// playlist item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * SetRingtoneReceiver - receives broadcasts from the SetRingtoneService intent service
	 */

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Both results are matched, but neither changes the screen.
			String action = intent.getAction();
			if ("com.selratia.abdellah_mani3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.selratia.abdellah_mani3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/////////////////////////
	// Caching

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	////////////////////////////////////////////////////////////////////////////

	private boolean hasTelephony()
	{
		// A missing telephony service counts as having telephony; PHONE_TYPE_NONE, as on a device
		// without a phone radio, counts as none.
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean hasTelephony = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasTelephony;
	}

	/**
	 * Sets the item as a ringtone, notification sound or alarm sound.
	 *
	 * @param itemIndex
	 *		The track index in the current playlist.
	 * @param toneType
	 *		The type of tone to set:
	 *		<ul>
	 *		<li>{@link android.media.RingtoneManager#TYPE_RINGTONE}</li>
	 *		<li>{@link android.media.RingtoneManager#TYPE_NOTIFICATION}</li>
	 *		<li>{@link android.media.RingtoneManager#TYPE_ALARM}</li>
	 *		</ul>
	 */

	private void setAsRingtone(int itemIndex, int toneType)
	{
		// External storage is required to set the tone

		String state = Environment.getExternalStorageState();
		// Setting a tone needs mounted external storage; otherwise a toast names the tone type.
		if ( Environment.MEDIA_MOUNTED.equals(state) ) {
			if ( playlist != null ) {
				// An out-of-range index yields no item, which is reported as an unreadable
				// selection.
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if ( item != null ) {
					if ( item.type.isLiveStream() ) {
						Toast.makeText(Audio556422.this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName(toneType) ), Toast.LENGTH_LONG ).show();
					} else {
						// Ringtones need a phone radio, while notification and alarm sounds do
						// not.
						if ( !hasTelephony() && toneType == RingtoneManager.TYPE_RINGTONE ) {
							Toast.makeText(Audio556422.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						} else {
							// The work is handed to SetRingtoneService with the item, its folder
							// and the tone type; its result comes back to SetRingtoneReceiver.
							final Intent api = new Intent( Audio556422.this, SetRingtoneService.class );
							api.putExtra("com.selratia.abdellah_mani3.SetRingtoneService.AUDIO_ITEM", item);
							api.putExtra("com.selratia.abdellah_mani3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							api.putExtra("com.selratia.abdellah_mani3.SetRingtoneService.RINGTONE_TYPE", toneType);
							startService(api);
						}
					}
				} else {
					Toast.makeText(Audio556422.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio556422.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio556422.this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName(toneType) ), Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Returns the name of the ringtone type.
	 * @param toneType
	 *		The type of tone.
	 * @return
	 *		A textual name for the tone type.
	 */

	private String getRingtoneTypeName(int toneType)
	{
		// Callers in this class pass only the three RingtoneManager types; other values throw.
		switch (toneType) {
			case RingtoneManager.TYPE_RINGTONE: return getString( R.string.ringtone );
			case RingtoneManager.TYPE_NOTIFICATION: return getString( R.string.notification_sound );
			case RingtoneManager.TYPE_ALARM: return getString( R.string.alarm_sound );
			default: throw new IllegalArgumentException("Invalid type: " + toneType );
		}
	}

	/**
	 * Returns a friendly description of the track.
	 *
	 * @param item
	 *		The AudioItem to describe.
	 * @return
	 *		A description of the item in the form "Listening to ...", or "" with nothing to describe.
	 */

	private String describeItem(AudioItem item)
	{
		// Builds "title (album, artist, year)" from the parts present; title "T" with album "A"
		// and year "1999" gives "T (A, 1999)". URL items append the address, an item without title
		// falls back to its address, and no usable text gives "".
		String name = "";
		if ( item != null && item.title != null && item.title.length() > 0 ) {
			boolean hasAlbum = item.album != null && item.album.length() > 0;
			boolean hasArtist = item.artist != null && item.artist.length() > 0;
			boolean hasYear = item.year != null && item.year.length() > 0;
			// With no album, artist or year, the title stands alone without brackets.
			if ( hasAlbum || hasArtist || hasYear ) {
				name = item.title + " (";
				if ( hasAlbum ) {
					name += item.album;
					if ( hasArtist ) {
						name += ", " + item.artist;
					}
					if ( hasYear ) {
						name += ", " + item.year;
					}
				} else if ( hasArtist ) {
					name += item.artist;
					if ( hasYear ) {
						name += ", " + item.year;
					}
				} else if ( hasYear ) {
					name += item.year;
				}
				name += ")";
			} else {
				name = item.title;
			}
			// The address follows the title and the bracketed part, separated by a space.
			if ( item.isUrl() ) {
				name += " " + item.uri;
			}
		} else if ( item != null && item.uri != null && item.uri.length() > 0 ) {
			name = item.uri;
		}
		return name.length() > 0 ? getString(R.string.listening_to, name) : "";
	}

	/////////////////////////
	// Context menu stuff

	@Override
	public final void populateContextMenu(ContextMenu menu, int menuId)
	{
		// Items are added with the action as group and the track index as item id, which
		// onContextItemSelected decodes; an invalid index adds nothing.
		if ( playlist != null && playlist.isValidIndex(menuId) ) {
			AudioItem item = playlist.getItem( menuId );
			if ( item != null ) {
				menu.setHeaderTitle( item.title );
				menu.add( 6, menuId, 0, R.string.audio_context_menu_track_info );
			} else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			// The ringtone entry appears only on devices with telephony, matching the check in
			// setAsRingtone.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, menuId, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, menuId, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, menuId, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, menuId, 0, R.string.audio_context_menu_share);
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////

	/**
	 * Handler for action buttons
	 */

	@Override
	public void onClick(View v)
	{
		// Play, pause and stop send actions to the service, previous and next go to the service or
		// move the local index, and the two indicators cycle the modes with a toast.
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Starts the playlist's current track, or index 0 without a playlist.
					audioService.setPlaylist(playlist);	// let the Service know about the new playlist and new position
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.selratia.abdellah_mani3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
				// While the service plays this playlist, previous goes to the service; otherwise
				// only the local index moves and the list redraws.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.Advance.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, announcing the new mode in a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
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
	}

	private void showRefreshProgress()
	{
		// Without the menu item yet, the request is only recorded, and onCreateOptionsMenu starts
		// it once the item exists.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshProgress()
	{
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// Cleared whether or not an item existed, so a later menu creation does not start the
		// progress.
		progressPending = false;
	}

	private void updatePlaybackUi()
	{
		// Looks the seek bar up on each call, since onStop clears it; the enabled branch applies
		// only when the service plays this playlist, and anything else resets the controls to
		// idle.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view needs loading again, no status
					// exists, or the status is the no_track placeholder, so a newer broadcast
					// title is not overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Positions and durations are in the units TimeFormat formats; -1 means
					// unknown and shows 0:00.
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					position = audioService.getDuration();
					if (position != -1) {
						setTotalTime(TimeFormat.format(position));
					} else {
						setTotalTime("0:00");
					}
					// Starts the once-per-second progress updater while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Seek when the user drags the seek bar
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// Only user drags seek, and only while the service plays this playlist; the
					// time label follows the drag either way.
					@Override
					public final void onProgressChanged(
						SeekBar seekBar,
						int progress,
						boolean fromUser
					) {
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar arg0) {}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
					}
				);
				// Reflect the current playing status in the playback buttons.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Idle state: disabled bar, play button visible, zero times, no_track title and no
				// blinking.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// Redrawn so rows stop showing a playing state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// Asks the manager to load the saved playlist file; a file older than maxAgeMillis is not
		// accepted, and the outcome arrives as a loaded or not-loaded broadcast.
		Intent playlistIntent = new Intent( "com.selratia.abdellah_mani3.Audio556422.PlaylistManager.action.LOAD", null, this, Audio556422_PlaylistManager.class );

		playlistIntent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.FILENAME", "Audio556422_playlist.json");
		// 0 forces a fresh load; DateUtils.DAY_IN_MILLIS (86,400,000 ms) accepts a file up to one
		// day old.
		playlistIntent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(playlistIntent);
	}

	private void savePlaylist()
	{
		// The manager reads the playlist from its current-playlist slot, so this instance is
		// placed there before the save action is sent.
		Intent playlistIntent = new Intent( "com.selratia.abdellah_mani3.Audio556422.PlaylistManager.action.SAVE", null, this, Audio556422_PlaylistManager.class );

		playlistIntent.putExtra("com.selratia.abdellah_mani3.PlaylistManager.extra.FILENAME", "Audio556422_playlist.json");
		Audio556422_PlaylistManager.setCurrentPlaylist(playlist);

		startService(playlistIntent);
	}

	/**
	 * Shows either the play or the pause button.
	 *
	 * @param playing
	 *	True if audio is playing.
	 */

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only when the service is playing this playlist; another screen's playback
		// leaves play visible here.
		boolean useThisPlaylist = playing && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (useThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (useThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		// SHUFFLE keeps the current drawable tinted with textColor; SEQUENTIAL and any other mode
		// reset the drawable and use the accent colour.
		@SuppressWarnings("deprecation")
		ImageButton s = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (s != null) {
			switch (shuffleMode)
			{
				case SHUFFLE: {
					s.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				default: {
					s.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					s.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case SEQUENTIAL: {
					s.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					s.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		// ONE_TRACK uses the repeat-one drawable in textColor, ALL_TRACKS the repeat drawable in
		// textColor, and OFF the repeat drawable in the accent colour.
		ImageView r = (ImageView) findViewById(R.id.indicator_repeat);
		if (r != null) {
			switch (repeatMode)
			{
				case ONE_TRACK: {
					r.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					r.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case ALL_TRACKS: {
					r.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					r.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					r.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case OFF: default: {
					r.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					r.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	private void updateModeIcons()
	{
		// Both icons follow the stored preferences rather than the service.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0) {
			if (toast == null) {
				// Created once with empty text; later calls only change the text and show it.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Shows the total time of the track.
	 *
	 * @param time
	 *	The time to show.
	 */

	private void setTotalTime(String time)
	{
		// The label is looked up lazily and cached; a missing view makes this a no-op.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is stored before the view lookup, so it stays current even without a title
		// view.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void resetSeekBar()
	{
		// Used on a stopped state; puts the bar and label back to zero.
		if ( seekBar == null ) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if ( seekBar != null ) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlinking()
	{
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking()
	{
		// Without a known time label there is nothing to stop; after stopping, the label is left
		// visible.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();			// stop blinking the current time
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean cachedFileExists(String fileName)
	{
		// False without a bound cache service or with an empty name; the path comes from the cache
		// service.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the service, keeping the service's current track and state.
	 */

	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Places the service's current track in the new playlist and copies its player state
		// before handing the playlist over. The comparison uses the playlist field, which both
		// callers have already set to newPlaylist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {	// null if nothing is playing or paused
				// A service playlist that is already this instance needs no index mapping; only
				// its state is copied.
				if (!servicePlaylist.isSameInstance(playlist)) {
					// A service busy with a non-matching playlist keeps it, and nothing is handed
					// over.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only if it still points at the item the
					// service reports as current.
					int serviceIndex = servicePlaylist.getCurrentIndex();
					// Otherwise the item is searched in the new playlist, first as an item and
					// then by address. Example: playing index 4 of the old list after one track
					// was inserted at the top is found at index 5.
					if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							serviceIndex = newPlaylist.indexOf(item);
							if (serviceIndex == -1) {
								serviceIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}

				// Sync the state of the playlist used by the service into the new playlist

				newPlaylist.playerState = audioService.getState();
			}

			// Also reached when the service has no playlist, so a new playlist is handed over in
			// that case too.
			audioService.setPlaylist(newPlaylist);	// let the Service know about the new playlist
			audioService.resumePosition = 0;
		}
	}

	/////////////////////////
	// Audio service broadcasts

	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every broadcast is ignored unless the service plays this playlist, so another
			// screen's playback does not touch these controls.
			final String action = intent.getAction();
			if ( !isPlaylistPlaying() ) {
				return;
			}
			if ("com.selratia.abdellah_mani3.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.selratia.abdellah_mani3.extra.STATE");
				// valueOf throws if the state extra is missing or names no AudioService.State
				// constant.
				AudioService.State state = AudioService.State.valueOf(stateText);
				switch (state)
				{
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared when stopped unless it already shows the no_track
						// placeholder.
						if ( statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing already shows pause and a zero position, before the track actually
					// plays.
					case Preparing:
						// Pick up the title while preparing
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused makes the time label blink to tell it apart from stopped.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Refresh the list view
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.selratia.abdellah_mani3.broadcast.POSITION_CHANGED".equals(action)) {
				if ( seekBar != null ) {
					// A missing extra counts as position 0.
					int seektime = intent.getIntExtra("com.selratia.abdellah_mani3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seektime);
					setCurrentTime(TimeFormat.format(seektime));
				}
			} else if ("com.selratia.abdellah_mani3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.selratia.abdellah_mani3.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder; a title arriving while stopped is
				// blanked unless the placeholder is showing. Example: stopped with status "Song A"
				// and new text "Song B" gives an empty title.
				if ( title == null || title.length() == 0 ) {
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
					if ( statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.selratia.abdellah_mani3.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.selratia.abdellah_mani3.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves it.
				final String msg = intent.getStringExtra("com.selratia.abdellah_mani3.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	// Caching

	/**
	 * An AsyncTask that brings the cache status of the playlist items in line with
	 * the cached files and with what the service is currently playing.
	 */

	final class CacheSyncTask
		extends AsyncTask
		<
			Object,
			Object,
			Object
		>
	{
		/**
		 * Must be assigned before execute, since doInBackground dereferences it straight away.
		 */
		Audio556422 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			// Reconciles cache entries with the files on disk and with what the service is doing,
			// item by item, stopping early on cancel; the result says whether any status changed.
			boolean statusChanged = false;
			if ( activity.playlist != null && activity.audioCacheService != null ) {
				boolean hasMobileConnectivity = App.isOnline();
				boolean onWifi = NetworkState.hasWifiAccess();
				int count;
				if ( activity.audioService != null ) {
					boolean serviceHasThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist, the empty item is used so no row
					// counts as current.
					AudioItem currentItem = serviceHasThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					count = activity.playlist.size();
					for ( int i = 0; i < count && !isCancelled(); ++i ) {
						AudioItem item = activity.playlist.getItem( i );
						if ( item != null ) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if ( activity.audioCacheService.hasItem(url) ) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A kept entry loses its keep flag when its file is missing;
								// fileExists is also false whenever App.isOnline() reports
								// offline.
								if ( cacheItem.keep ) {
									boolean fileExists = hasMobileConnectivity && activity.cachedFileExists(cacheItem.fileName);
									if ( !fileExists ) {
										activity.audioCacheService.setKeep(url, false );
										statusChanged = true;
									}
								} else if ( cacheItem.status == CacheItem.Status.DOWNLOADED ) {
									// A downloaded entry becomes kept if its file exists, and is
									// reset to NONE otherwise.
									boolean fileExists = hasMobileConnectivity && activity.cachedFileExists(cacheItem.fileName);
									if ( fileExists ) {
										activity.audioCacheService.setKeep(url, true );
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
									}
									statusChanged = true;
								}
								// Status is read from the cacheItem fetched before the updates
								// above.
								CacheItem.Status status = cacheItem.status;
								// On Wi-Fi, queued non-stream items are downloaded now.
								if ( onWifi && status == CacheItem.Status.QUEUED ) {
									if ( item.isDownloadable() ) {
										if ( !item.type.isLiveStream() ) {
											activity.audioCacheService.downloadFile(item.uri);
										}
									}
								} else if ( status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING ) {
									// A playing or streaming status left on an item the service is
									// not playing is turned into STOPPED.
									if ( !serviceHasThisPlaylist || !isCurrentItem ) {
										activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
										statusChanged = true;
									}
								}
							}
							// The current item's status mirrors the service: streaming, playing or
							// paused.
							if ( serviceHasThisPlaylist && isCurrentItem ) {
								// Reflect what the service is doing with the current item
								if ( activity.audioService.isPlaying() ) {
									if ( activity.audioService.isStreaming() ) {
										activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
									}
									statusChanged = true;
								} else if ( activity.audioService.isPaused() ) {
									activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
									statusChanged = true;
								}
							}
						}
					}
				} else {
					// No service is running
					count = activity.playlist.size();
					// Without a service there is no current item, so only the keep flag and
					// downloaded entries are reconciled.
					for ( int i = 0; i < count && !isCancelled(); ++i ) {
						AudioItem item = activity.playlist.getItem( i );
						if ( item != null ) {
							String url = item.uri;
							if ( activity.audioCacheService.hasItem(url) ) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if ( cacheItem.keep ) {
									boolean fileExists = hasMobileConnectivity && activity.cachedFileExists(cacheItem.fileName);
									if ( fileExists ) {
									} else {
										activity.audioCacheService.setKeep(url, false );
										statusChanged = true;
									}
								} else if ( cacheItem.status == CacheItem.Status.DOWNLOADED ) {
									boolean fileExists = hasMobileConnectivity && activity.cachedFileExists(cacheItem.fileName);
									if ( fileExists ) {
										activity.audioCacheService.setKeep(url, true );
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
									}
									statusChanged = true;
								}
							}
						}
					}
				}
			}

			// Autoboxed to Boolean; onPostExecute unboxes it.
			return statusChanged;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object response)
		{
			// A cancelled task does not redraw; otherwise the list redraws only when a status
			// changed.
			boolean reload = (Boolean) response;
			if ( !isCancelled() ) {
				if ( reload ) {
					// Redraw the list to show the updated cache status
					if ( activity.playlistView != null ) {
						RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

}
