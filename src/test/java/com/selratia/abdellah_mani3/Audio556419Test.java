/*
 * Robolectric tests that open screen Audio556419 before each test and act as a user would: tapping
 * rows, pressing buttons and menu items, seeking and picking context-menu entries. Assertions read
 * back row titles, on-screen texts, the latest toast and the state of the shared audioService. The
 * expected playlist has four tracks in order, Tone A, Tone E, Live tone and Test tone 440 Hz, with
 * the live stream served from localhost port 8000. Some tests close, reopen or recreate the screen
 * to check that settings and the track-info view survive it.
 */
package com.selratia.abdellah_mani3;

import static com.selratia.abdellah_mani3.ScreenTestSupport.assertGivesTheBindingBackAfterThePlayerDies;
import static com.selratia.abdellah_mani3.ScreenTestSupport.assertNoPlaylistYetSaysSo;
import static com.selratia.abdellah_mani3.ScreenTestSupport.assertUpGoesToTheHomeScreen;
import static com.selratia.abdellah_mani3.ScreenTestSupport.audioService;
import static com.selratia.abdellah_mani3.ScreenTestSupport.click;
import static com.selratia.abdellah_mani3.ScreenTestSupport.contextItem;
import static com.selratia.abdellah_mani3.ScreenTestSupport.menu;
import static com.selratia.abdellah_mani3.ScreenTestSupport.optionsMenu;
import static com.selratia.abdellah_mani3.ScreenTestSupport.rows;
import static com.selratia.abdellah_mani3.ScreenTestSupport.runServices;
import static com.selratia.abdellah_mani3.ScreenTestSupport.seek;
import static com.selratia.abdellah_mani3.ScreenTestSupport.setSoundThroughThePermissionFlow;
import static com.selratia.abdellah_mani3.ScreenTestSupport.shared;
import static com.selratia.abdellah_mani3.ScreenTestSupport.tapRow;
import static com.selratia.abdellah_mani3.ScreenTestSupport.text;
import static com.selratia.abdellah_mani3.ScreenTestSupport.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of screen 556419, reached from the home screen as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class Audio556419Test
{
    /**
     * Kept so tests can drive the screen's lifecycle, such as pause, stop, destroy and recreate.
     */
    ActivityController<Audio556419> controller;
    Audio556419 screen;

    @Before
    public void open() throws Exception
    {
        // Each test starts from a newly opened screen.
        controller = ScreenTestSupport.open(Audio556419.class);
        screen = controller.get();
    }

    @Test
    public void showsTheExpandedPlaylistAndPlaysATappedRow() throws Exception
    {
        assertEquals("[Tone A, Tone E, Live tone, Test tone 440 Hz]", rows(screen, R.id.row_title).toString());
        tapRow(screen, 1);
        assertTrue(audioService.isPlaying());
        assertEquals("Tone E", text(screen, R.id.track_title));
        // The total reads 0:01 for this short tone, and the seek bar is scaled to 1000 steps.
        assertEquals("0:01", text(screen, R.id.time_total));
        assertEquals(1000, ((SeekBar)screen.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void playPauseNextPreviousSeekAndStop() throws Exception
    {
        tapRow(screen, 0);
        click(screen, R.id.pause);
        assertTrue(audioService.isPaused());
        click(screen, R.id.play);
        assertTrue(audioService.isPlaying());
        click(screen, R.id.next);
        assertEquals("Tone E", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Tone A", text(screen, R.id.track_title));
        seek(screen, 500);
        // 500 ms is under one second, so the elapsed label still reads 0:00 while the player has
        // moved to at least 500.
        assertEquals("0:00", text(screen, R.id.time_current));
        assertTrue(audioService.getCurrentPosition() >= 500);
        menu(screen, R.id.stop);
        assertTrue(audioService.isStopped());
        // Stopping also clears the track title.
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatChangeFromButtonsAndMenuAndAreKept() throws Exception
    {
        click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        // The first press on the repeat button gives repeat-current; the menu then switches to
        // repeat-all.
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(screen, R.id.repeat_mode_all);
        // Destroying this screen and opening a new one shows that both choices are kept outside
        // the activity.
        controller.pause().stop().destroy();
        screen = ScreenTestSupport.open(Audio556419.class).get();
        Menu menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesWhatIsPlayingAndOneTrack() throws Exception
    {
        tapRow(screen, 2);
        menu(screen, R.id.share);
        // While the live stream plays, the shared text carries the stream's URL after its title.
        assertEquals("Listening to Live tone http://localhost:8000/stream", shared(screen));
        contextItem(screen, 4, 0);
        // Sharing Tone A from the context menu gives only its title, with no URL.
        assertEquals("Listening to Tone A", shared(screen));
        contextItem(screen, 4, 9);
        // This entry finds no selected item, and the screen toasts that instead of sharing.
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception
    {
        // Clearing the current playlist makes refresh rebuild it from nothing, which ends in SAVED
        // with all four rows back.
        Audio556419_PlaylistManager.setCurrentPlaylist(null);
        menu(screen, R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio556419_PlaylistManager.getStatus(screen));
        assertEquals(4, rows(screen, R.id.row_title).size());
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusAndStaysAcrossRotation() throws Exception
    {
        String live = trackInfo(screen, 2);
        // For the live stream the info goes on past the title to an online line and a bitrate of
        // 64.
        assertTrue(live, live.startsWith("Live tone\n\nTest tone 440 Hz|The stream is online"));
        assertTrue(live, live.contains("Bitrate: 64"));
        // Recreating the activity stands in for a rotation; the open track-info view, its title
        // and the screen title must all be restored.
        controller.recreate();
        screen = controller.get();
        assertTrue(screen.showingTrackInfo);
        assertTrue(screen.trackInfoTitle, screen.trackInfoTitle.startsWith("Live tone"));
        assertEquals(screen.getString(R.string.Audio556419_activity_title), screen.getTitle().toString());
    }

    @Test
    public void aTrackAskedForAtLaunchIsNotRestartedWhenTheScreenTurns() throws Exception
    {
        // AutoPlayTrack 1 asks for Tone E at launch.
        Intent launch = new Intent(screen, Audio556419.class).putExtra("AutoPlayTrack", 1);
        ActivityController<Audio556419> launched = Robolectric.buildActivity(Audio556419.class, launch).setup();
        runServices();
        assertEquals("Tone E", text(launched.get(), R.id.track_title));
        seek(launched.get(), 500);
        Audio556419_PlaylistManager manager = Robolectric.buildService(Audio556419_PlaylistManager.class).create().get();
        Bundle state = new Bundle();
        // The state is saved before destroying so the turned screen is created from it.
        launched.saveInstanceState(state).pause().stop().destroy();
        // The turned screen gets its saved playlist before the player answers its bind.
        Robolectric.buildActivity(Audio556419.class, launch).create(state).start();
        // Robolectric does not run started services, so the queue is drained and only the playlist
        // manager's intents are handled, by a manager built here.
        for(Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if(intent.getComponent().getClassName().equals(Audio556419_PlaylistManager.class.getName()))
                manager.onHandleIntent(intent);
        // Delivers the queued local broadcasts now rather than waiting for the main looper.
        ReflectionHelpers.callInstanceMethod(LocalBroadcastManager.getInstance(screen), "executePendingBroadcasts");
        runServices();
        assertTrue(audioService.isPlaying());
        // A position still at least 500 shows the track went on instead of starting again from the
        // beginning.
        assertTrue(audioService.getCurrentPosition() >= 500);
    }

    @Test
    public void trackInfoShowsABundledTracksTitleAndDescription() throws Exception
    {
        assertEquals("Tone A||One second at 440 Hz", trackInfo(screen, 0));
    }

    @Test
    public void anUnreachableStreamStillClosesTheSpinner() throws Exception
    {
        // Pointing the live track at port 1 makes its status unreachable, and the info then holds
        // only title and description.
        Audio556419_PlaylistManager.getCurrentPlaylist().getItem(2).uri = "http://localhost:1/stream";
        assertEquals("Live tone||A live stream of a 440 Hz tone", trackInfo(screen, 2));
    }

    @Test
    public void setsABundledTrackAsRingtoneThroughThePermissionFlow() throws Exception
    {
        setSoundThroughThePermissionFlow(screen, () -> contextItem(screen, 1, 0), 1, RingtoneManager.TYPE_RINGTONE);
        contextItem(screen, 3, 2);
        // A live stream cannot become the alarm sound; the toast names that sound type.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upGoesToTheHomeScreen()
    {
        assertUpGoesToTheHomeScreen(screen);
    }

    @Test
    public void withNoPlaylistYetTheControlsSaySo() throws Exception
    {
        // Before any playlist exists, the next control must report that there is none.
        assertNoPlaylistYetSaysSo(Audio556419.class, R.id.next);
    }

    @Test
    public void givesTheBindingBackAfterThePlayerDies()
    {
        assertGivesTheBindingBackAfterThePlayerDies(controller);
    }
}
