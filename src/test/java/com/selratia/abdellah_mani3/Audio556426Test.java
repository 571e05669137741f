/*
 * Tests screen 556426 under Robolectric through ScreenTestSupport: opening and reopening, playback
 * controls, modes, sharing, refresh, sound setting and track info. This screen shows dialogs by
 * id. The local trackInfo helpers first check that spinner dialog 3 is gone, then read track-info
 * dialog 2, and fall back to the latest toast when it is absent. Context items are picked by group
 * and row, with group 6 for track info. Tests that rotate or reopen assign the new instance to
 * screen before reading views.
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
import static com.selratia.abdellah_mani3.ScreenTestSupport.trackInfoOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.RingtoneManager;
import android.view.Menu;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/** The jobs of screen 556426, reached from the home screen as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class Audio556426Test
{
    /**
     * Kept so that tests can pause, stop, destroy or recreate the screen.
     */
    ActivityController<Audio556426> controller;
    /**
     * Reassigned after a recreate or reopen, so that reads go to the new instance.
     */
    Audio556426 screen;

    @Before
    public void open() throws Exception
    {
        controller = ScreenTestSupport.open(Audio556426.class);
        screen = controller.get();
    }

    AudioItem track(int position)
    {
        // Reads straight from the manager's current playlist, so a test can change a track's uri
        // or type before a lookup.
        return Audio556426_PlaylistManager.getCurrentPlaylist().getItem(position);
    }

    /** The track-info dialog's title, status and description, or the toast shown instead. */
    String trackInfo(Activity screen)
    {
        // The spinner (dialog 3) is gone either way.
        assertNull(shadowOf(screen).getDialogById(3));
        // With no dialog 2, the lookup ended in a toast, which is returned instead.
        Dialog dialog = shadowOf(screen).getDialogById(2);
        if(dialog == null)
            return ShadowToast.getTextOfLatestToast();
        return trackInfoOf(dialog);
    }

    String trackInfo(int position) throws Exception
    {
        // Group 6 is the track-info entry for the row at position.
        contextItem(screen, 6, position);
        return trackInfo(screen);
    }

    @Test
    public void showsTheExpandedPlaylistAndAgainOnTheSecondOpening() throws Exception
    {
        assertEquals("[Tone A, Tone E, Live tone, Test tone 440 Hz]", rows(screen, R.id.row_title).toString());
        controller.pause().stop().destroy();
        // Lets service work from the teardown finish before the second opening, which must still
        // show all four rows.
        runServices();
        screen = ScreenTestSupport.open(Audio556426.class).get();
        assertEquals("[Tone A, Tone E, Live tone, Test tone 440 Hz]", rows(screen, R.id.row_title).toString());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() throws Exception
    {
        tapRow(screen, 1);
        assertTrue(audioService.isPlaying());
        assertEquals("Tone E", text(screen, R.id.track_title));
        // Tone E is one second long, so 0:01 total and a seek bar max of 1000.
        assertEquals("0:01", text(screen, R.id.time_total));
        assertEquals(1000, ((SeekBar)screen.findViewById(R.id.seekbar)).getMax());
        click(screen, R.id.pause);
        assertTrue(audioService.isPaused());
        click(screen, R.id.play);
        assertTrue(audioService.isPlaying());
        click(screen, R.id.next);
        // Next from Tone E moves to row 2, the live tone, and prev comes back.
        assertEquals("Live tone", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Tone E", text(screen, R.id.track_title));
        seek(screen, 500);
        // A lower bound only, since playback can pass the seek point.
        assertTrue(audioService.getCurrentPosition() >= 500);
        menu(screen, R.id.stop);
        assertTrue(audioService.isStopped());
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatChangeFromButtonsAndMenuAndAreKept() throws Exception
    {
        click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The repeat mode is checked only after the reopen, through its checked menu item.
        menu(screen, R.id.repeat_mode_all);
        controller.pause().stop().destroy();
        screen = ScreenTestSupport.open(Audio556426.class).get();
        Menu menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesWhatIsPlayingAndOneTrack() throws Exception
    {
        tapRow(screen, 2);
        menu(screen, R.id.share);
        assertEquals("Listening to Live tone http://localhost:8000/stream", shared(screen));
        // Group 4 shares the row at position 0, a bundled track, so no URL is added.
        contextItem(screen, 4, 0);
        assertEquals("Listening to Tone A", shared(screen));
        // Position 9 lies past the four rows, so the error toast shows.
        contextItem(screen, 4, 9);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception
    {
        // With the playlist cleared, refresh must expand it anew, ending with status SAVED.
        Audio556426_PlaylistManager.setCurrentPlaylist(null);
        menu(screen, R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio556426_PlaylistManager.getStatus(screen));
        assertEquals(4, rows(screen, R.id.row_title).size());
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusAndStaysAcrossRotation() throws Exception
    {
        String live = trackInfo(2);
        assertTrue(live, live.startsWith("Live tone\n\nTest tone 440 Hz|The stream is online"));
        assertTrue(live, live.contains("Bitrate: 64"));
        controller.recreate();
        screen = controller.get();
        // Android shows the dialog again after the turn; Robolectric leaves that to the test.
        screen.showDialog(2);
        // The reshown dialog must give the same text as before the turn.
        assertEquals(live, trackInfo(screen));
        assertEquals(screen.getString(R.string.Audio556426_activity_title), screen.getTitle().toString());
    }

    @Test
    public void trackInfoShowsABundledTracksTitleAndDescription() throws Exception
    {
        assertEquals("Tone A||One second at 440 Hz", trackInfo(0));
    }

    @Test
    public void anUnreachableStreamToastsAndIsNotAskedAgain() throws Exception
    {
        // Nothing listens on port 1, so the first status lookup fails.
        track(2).uri = "http://localhost:1/stream";
        // The first failure gives a toast naming the track.
        assertEquals(screen.getString(R.string.getting_shoutcast_track_info_failed, "Live tone"), trackInfo(2));
        // Asked again, the same row gives the dialog with an empty status instead of a toast.
        assertEquals("Live tone||A live stream of a 440 Hz tone", trackInfo(2));
    }

    @Test
    public void aMissingBundledFileOrAnUnreadableRemoteFileToasts() throws Exception
    {
        // An asset name with no bundled file makes parsing fail.
        track(0).uri = "missing.ogg";
        assertEquals(screen.getString(R.string.parsing_asset_track_info_failed, "Tone A"), trackInfo(0));
        track(1).type = AudioItem.Type.URL;
        // Track 1 becomes a remote file; the retriever shadow below throws for exactly this URI.
        track(1).uri = "http://localhost:1/tone_660.ogg";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(track(1).uri, new HashMap<>()), new IllegalArgumentException());
        assertEquals(screen.getString(R.string.getting_channel_track_info_failed, "Tone E"), trackInfo(1));
    }

    @Test
    public void aSpinnerShownAgainWithNoTrackPendingIsAnUnknownError() throws Exception
    {
        // As Android shows the spinner again after a turn when the lookup has just ended.
        screen.showDialog(3);
        // Runs the posted work that handles a spinner with no lookup pending.
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.unknown_error), trackInfo(screen));
    }

    @Test
    public void setsSoundsThroughThePermissionFlowButNotALiveStream() throws Exception
    {
        // The helper gets the action that picks group 2, row 0 (notification sound for Tone A),
        // with code 2 and the notification type.
        setSoundThroughThePermissionFlow(screen, () -> contextItem(screen, 2, 0), 2, RingtoneManager.TYPE_NOTIFICATION);
        // Group 3, row 1 sets Tone E as the alarm sound, so a default alarm URI is then present.
        contextItem(screen, 3, 1);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
        // Group 1, row 2 asks for the live stream as ringtone, which is refused with a toast.
        contextItem(screen, 1, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upGoesToTheHomeScreen()
    {
        assertUpGoesToTheHomeScreen(screen);
    }

    @Test
    public void withNoPlaylistYetTheControlsSaySo() throws Exception
    {
        // The shared check opens a screen with no playlist and uses R.id.next as the control.
        assertNoPlaylistYetSaysSo(Audio556426.class, R.id.next);
    }

    @Test
    public void givesTheBindingBackAfterThePlayerDies()
    {
        assertGivesTheBindingBackAfterThePlayerDies(controller);
    }
}
