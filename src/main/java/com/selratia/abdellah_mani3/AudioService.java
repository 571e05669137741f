package com.selratia.abdellah_mani3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: bundled assets, files at URLs and live streams.
 * Screens start it with the audio actions and bind to it; every change goes out as a local
 * broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum State
    {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Every action, broadcast and extra name starts with one of these prefixes; senders and
     * receivers must build the same strings.
     */
    private static final String ACTION = "com.selratia.abdellah_mani3.audio.action.";
    private static final String BROADCAST = "com.selratia.abdellah_mani3.broadcast.";
    private static final String EXTRA = "com.selratia.abdellah_mani3.extra.";

    /** The running service, set and read on the main thread only. */
    private static AudioService instance;

    /** Where the next track starts once prepared, in ms; cleared when used. */
    int resumePosition = 0;
    private boolean cacheEnabled = false;
    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared = false;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText;
    /** The id of the playlist a PLAY request waits for, and the track it then plays. */
    private String waitingPlaylistId;
    private int waitingTrackIndex;
    private LocalBroadcastManager broadcastManager;

    /** Ends a wait for a playlist when its manager reports that it could not load it. */
    private final BroadcastReceiver loadFailedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A failure report that comes when no PLAY request is waiting for a playlist does
            // nothing.
            if(waitingPlaylistId != null)
                playlistNotLoaded();
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before any playlist can be offered; offer() drops playlists while this is null.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cleared first, so an offer posted before this point finds no service and does nothing.
        instance = null;
        broadcastManager.unregisterReceiver(loadFailedReceiver);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if(getPlayAction().equals(action))
            play(intent);
        else if(getPauseAction().equals(action))
            pause();
        else if(getStopAction().equals(action))
            stop();
        else if(getNextAction().equals(action))
        {
            if(playlist != null && playlist.next(Playlist.Advance.MANUAL))
                startTrack(playlist.getCurrentItem());
        }
        else if(getPreviousAction().equals(action))
        {
            if(playlist != null && playlist.previous())
                startTrack(playlist.getCurrentItem());
        }
        // A killed service is not restarted with a null intent; it waits for the next request.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the playlist, or resumes it when it is the paused track. A request with
     * a PLAYLIST_ID the service does not hold has that playlist loaded by its manager first.
     */
    private void play(Intent intent)
    {
        // A request without TRACK_INDEX plays the first track.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // Any PLAY request ends an earlier wait, so a playlist that arrives late for that wait is
        // not played.
        waitingPlaylistId = null;
        // Without a PLAYLIST_ID the held playlist plays; only a different id needs loading.
        if(playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            // The old track stops while the new playlist loads.
            releasePlayer();
            waitingPlaylistId = playlistId;
            waitingTrackIndex = index;
            String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
            // The manager names its broadcasts with its own prefix, which the request carries.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Unregistering first leaves one registration, with the latest manager's filter, when
            // PLAY requests follow each other.
            broadcastManager.unregisterReceiver(loadFailedReceiver);
            broadcastManager.registerReceiver(loadFailedReceiver, filter);
            setNowPlayingText(intent.getStringExtra(EXTRA + "TITLE"));
            // Screens see Preparing, with the request's title, until offer() brings the playlist
            // or the load fails.
            setState(State.Preparing);
            try
            {
                ((PendingIntent)intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).send();
            }
            catch(PendingIntent.CanceledException e)
            {
                // A cancelled load intent is reported like a failed load.
                playlistNotLoaded();
            }
            return;
        }
        playIndex(index);
    }

    private void playlistNotLoaded()
    {
        waitingPlaylistId = null;
        setState(State.Stopped);
        broadcastError("The playlist could not be loaded");
    }

    /** An index that is not in the list, such as -1 for no current track, plays the first track. */
    private void playIndex(int index)
    {
        if(playlist == null || playlist.size() == 0)
            return;
        if(!playlist.isValidIndex(index))
            index = 0;
        AudioItem item = playlist.getItem(index);
        // Only the paused track resumes; any other track, or a stopped player, starts from the
        // beginning.
        if(state == State.Paused && item.isSameAs(currentItem))
        {
            player.start();
            setState(State.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack(item);
    }

    private void startTrack(AudioItem item)
    {
        // Each track gets a new MediaPlayer, and the old one is released first, so at most one
        // exists.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if(item.isAsset())
            {
                String folder = playlist.folder;
                // Bundled tracks sit under the playlist's assets folder when it has one, e.g.
                // folder "Audio556419" and uri "a.mp3" open "Audio556419/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The asset may be closed once setDataSource has returned.
                fd.close();
            }
            else
                player.setDataSource(item.uri);
            // Preparation runs asynchronously, so network sources do not block the main thread;
            // onPrepared starts playback.
            player.prepareAsync();
        }
        catch(IOException e)
        {
            // A source that cannot be opened is reported like a player error, and no TRACK_CHANGED
            // goes out.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        setNowPlayingText(item.title);
        setState(State.Preparing);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;
        // The saved position applies to this prepare only.
        if(resumePosition > 0)
            mp.seekTo(resumePosition);
        resumePosition = 0;
        mp.start();
        setState(State.Playing);
    }

    /** Moves on as the playlist's repeat and shuffle modes say, and stops at the end of the list. */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // Whether ONE_TRACK replays the track is decided in Playlist.next(); stop() also ends the
        // service.
        if(playlist != null && playlist.next(Playlist.Advance.AUTOMATIC))
            startTrack(playlist.getCurrentItem());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        releasePlayer();
        setState(State.Stopped);
        broadcastError("Cannot play " + currentItem.title);
        return true;
    }

    private void pause()
    {
        // A request while Preparing, Paused or Stopped is ignored.
        if(state != State.Playing)
            return;
        player.pause();
        setState(State.Paused);
    }

    private void stop()
    {
        waitingPlaylistId = null;
        releasePlayer();
        setState(State.Stopped);
        // Stopping ends the service; the next PLAY request starts it again.
        stopSelf();
    }

    private void releasePlayer()
    {
        if(player != null)
            player.release();
        player = null;
        // prepared goes with the player, so hasTrack() is false until the next onPrepared.
        prepared = false;
    }

    private void setState(State newState)
    {
        state = newState;
        // The state is copied into the shared playlist so screens can read it from their own
        // instance.
        if(playlist != null)
            playlist.playerState = newState;
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
    }

    private void broadcastError(String message)
    {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent)
    {
        // Receivers must add CATEGORY_DEFAULT to their filters, or these broadcasts do not match
        // them.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Whether downloadable tracks may go through the cache; the screens keep it off. */
    public void setCacheEnabled(boolean enabled)
    {
        cacheEnabled = enabled;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** The screens hand over their own instance, so both sides change one list. */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public State getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == State.Playing;
    }

    public boolean isPaused()
    {
        return state == State.Paused;
    }

    public boolean isStopped()
    {
        return state == State.Stopped;
    }

    /** Whether the prepared track comes over the network rather than from the app's assets. */
    public boolean isStreaming()
    {
        return hasTrack() && currentItem.isUrl();
    }

    /** Whether a track is prepared; only then are its position, duration and text meaningful. */
    public boolean hasTrack()
    {
        return player != null && prepared;
    }

    /** The position in ms, -1 when there is no prepared track. */
    public int getCurrentPosition()
    {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, -1 when there is no prepared track. */
    public int getDuration()
    {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        if(!hasTrack())
            return;
        player.seekTo(position);
        // Sent at once, not when the seek has finished.
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // Without a playlist the modes read as their defaults.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        // Without a playlist the mode is dropped.
        if(playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction()
    {
        return ACTION + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION + "STOP";
    }

    public String getNextAction()
    {
        return ACTION + "NEXT";
    }

    public String getPreviousAction()
    {
        return ACTION + "PREVIOUS";
    }

    /** Called by the playlist managers on their worker thread with a playlist loaded from its file. */
    static void onPlaylistLoaded(Playlist loaded)
    {
        offer(loaded);
    }

    /** Called by the playlist managers on their worker thread with a playlist they have expanded. */
    static void onPlaylistExpanded(Playlist playlist)
    {
        offer(playlist);
    }

    /**
     * Hands a manager's playlist to the running service on the main thread: it is played when a
     * PLAY request waits for its id, and replaces another copy of it while the player is stopped.
     */
    private static void offer(final Playlist offered)
    {
        // Managers call from a worker thread; service fields are read and written on the main
        // thread only.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = instance;
                // An empty playlist is never taken.
                if(service == null || offered.size() == 0)
                    return;
                if(offered.id.equals(service.waitingPlaylistId))
                {
                    service.waitingPlaylistId = null;
                    service.playlist = offered;
                    // The waiting index is played in the playlist just offered.
                    service.playIndex(service.waitingTrackIndex);
                }
                else if(service.state == State.Stopped && offered.matches(service.playlist)
                        && !offered.isSameInstance(service.playlist))
                    service.playlist = offered;
            }
        });
    }
}
