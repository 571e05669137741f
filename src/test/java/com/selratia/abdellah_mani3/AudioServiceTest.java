/*
 * Tests AudioService by handing it the expanded 556419 playlist and sending it the same intents
 * and calls the screens use. Each send clears the recorded broadcasts, calls onStartCommand
 * directly and idles the main looper. Because of this, every assertion sees only the state and
 * seek broadcasts caused by that one step. A media info provider makes each track last 1000 ms.
 * Advancing the looper by that much therefore ends a track, which is how the tests exercise the
 * repeat modes.
 */
package com.selratia.abdellah_mani3;

import static com.selratia.abdellah_mani3.ScreenTestSupport.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Plays the expanded 556419 playlist through the intents and calls the screens use. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Prefix shared by the service's actions, broadcasts and extras.
     */
    static final String PREFIX = "com.selratia.abdellah_mani3.";

    AudioService service;
    Audio556419_PlaylistManager manager;
    Playlist playlist;
    /**
     * State names and "seek N" entries, in the order they were broadcast.
     */
    final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        // Every track, asset or stream, lasts one second and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        manager = Robolectric.buildService(Audio556419_PlaylistManager.class).create().get();
        // Expands the playlist through the manager, using the helper from the manager's own test.
        playlist = Audio556419_PlaylistManagerTest.expand(manager);
        // Only state and position changes are recorded; the other three actions are listened for
        // but not stored.
        listen(PREFIX + "broadcast.", intent ->
        {
            String action = intent.getAction();
            if(action.endsWith("STATE_CHANGED"))
                broadcasts.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            else if(action.endsWith("POSITION_CHANGED"))
                broadcasts.add("seek " + intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1));
        }, "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR");
        ShadowLooper.idleMainLooper();
    }

    /** As Audio556419.playTrackAt: the screen's playlist goes to the service, then PLAY with the index. */
    void play(int index)
    {
        // The playlist is handed over and its index set before PLAY, the same order the screen
        // uses.
        service.setPlaylist(playlist);
        playlist.setCurrentIndex(index);
        send(new Intent(service.getPlayAction(), null, service, AudioService.class).putExtra(PREFIX + "extra.TRACK_INDEX", index));
    }

    void send(Intent intent)
    {
        // Clearing first means each assertion sees only the broadcasts caused by this intent.
        broadcasts.clear();
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    void send(String action)
    {
        send(new Intent(action, null, service, AudioService.class));
    }

    @Test
    public void playsPausesResumesSeeksSkipsAndStops()
    {
        play(0);
        assertEquals("[Preparing, Playing]", broadcasts.toString());
        assertEquals("Tone A", service.getNowPlayingText());
        // The 1000 ms duration comes from the media info provider set in setUp.
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());
        assertEquals(AudioService.State.Playing, playlist.playerState);

        send(service.getPauseAction());
        assertEquals("[Paused]", broadcasts.toString());
        // Playing the paused track again only resumes it, so no Preparing is broadcast.
        play(0);
        assertEquals("[Playing]", broadcasts.toString());

        service.seekTo(500);
        ShadowLooper.idleMainLooper();
        // A direct seekTo broadcasts the current state and then the position.
        assertEquals("[Playing, seek 500]", broadcasts.toString());
        assertTrue(service.getCurrentPosition() >= 500);

        send(service.getNextAction());
        assertEquals("[Preparing, Playing]", broadcasts.toString());
        assertEquals("Tone E", service.getCurrentItem().title);
        send(service.getPreviousAction());
        assertEquals(0, playlist.getCurrentIndex());

        send(service.getStopAction());
        assertEquals("[Stopped]", broadcasts.toString());
        assertFalse(service.hasTrack());
        // Once stopped, the service has no track and reports position -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    void endTrack()
    {
        broadcasts.clear();
        // Advancing the looper by 1000 ms, one track's length, runs the player to the end of the
        // current track.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    }

    @Test
    public void movesOnAtTheEndOfATrackAsTheRepeatModeSays()
    {
        play(2);
        // Index 2 is the live stream, so isStreaming is true.
        assertTrue(service.isStreaming());
        endTrack();
        assertEquals("[Preparing, Playing]", broadcasts.toString());
        assertEquals(3, playlist.getCurrentIndex());
        endTrack();
        // At the end of the last track, with the default repeat mode, playback stops.
        assertEquals("[Stopped]", broadcasts.toString());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(3);
        endTrack();
        // With ALL_TRACKS, the end of the last track, index 3, wraps around to index 0.
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        endTrack();
        // With ONE_TRACK, the same track is prepared and played again, and the index stays at 0.
        assertEquals("[Preparing, Playing]", broadcasts.toString());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void playIntentForAPlaylistItDoesNotHoldLoadsItThroughItsManager()
    {
        // Audio556419's download-and-play intent, fired when the screen may be gone.
        Intent load = Audio556419_PlaylistManager.createLoadIntent(service, Audio556419_PlaylistManagerTest.FILE);
        // The service has not been given the playlist, so PLAY carries its id, the manager prefix,
        // the title and a pending load intent.
        send(new Intent(PREFIX + "audio.action.PLAY", null, service, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 1).putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio556419_PlaylistManager.getActionPrefix())
                .putExtra(PREFIX + "extra.TITLE", "Tone E")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 1, load, 0)));
        // While the playlist is loading, the service broadcasts only Preparing and shows the title
        // taken from the extra.
        assertEquals("[Preparing]", broadcasts.toString());
        assertEquals("Tone E", service.getNowPlayingText());

        broadcasts.clear();
        // The manager handles the load intent the service started; after that the service plays
        // the loaded playlist at index 1.
        manager.onHandleIntent(shadowOf(service.getApplication()).getNextStartedService());
        ShadowLooper.idleMainLooper();
        assertEquals("[Preparing, Playing]", broadcasts.toString());
        assertTrue(playlist.matches(service.getPlaylist()));
        assertEquals("Tone E", service.getCurrentItem().title);
    }
}
