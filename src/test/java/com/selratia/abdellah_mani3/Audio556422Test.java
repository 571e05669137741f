/*
 * Drives screen 556422 under Robolectric through the ScreenTestSupport helpers, the way a user
 * would: it reads and taps rows, long-presses them, clicks controls and menus, and checks both the
 * views and the shared audioService. Each test starts from the screen built in open(). Tests that
 * rotate or reopen assign the new instance to screen before reading views again. Track info comes
 * back as one string, title|status|description, and the status part is empty for a bundled track.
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
import static com.selratia.abdellah_mani3.ScreenTestSupport.shownTrackInfo;
import static com.selratia.abdellah_mani3.ScreenTestSupport.tapRow;
import static com.selratia.abdellah_mani3.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The jobs of screen 556422, reached from the home screen as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class Audio556422Test
{
    /**
     * Kept so that tests can pause, stop, destroy or recreate the screen.
     */
    ActivityController<Audio556422> controller;
    /**
     * Reassigned after a recreate or reopen, so that later view reads go to the new instance.
     */
    Audio556422 screen;

    @Before
    public void open() throws Exception
    {
        controller = ScreenTestSupport.open(Audio556422.class);
        screen = controller.get();
    }

    /** Long-presses a row and picks the entry with this text from its menu. */
    void longPress(int row, int entry) throws Exception
    {
        // The returned titles are thrown away; the call only has to run before getChildAt fetches
        // the row view.
        rows(screen, R.id.row_title);
        ((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // Runs queued main-thread work so the menu dialog opened by the long press is the latest
        // dialog.
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog menu = (android.app.AlertDialog)ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        // Every entry whose text equals the string is clicked, with no break; if none matches,
        // nothing is clicked and runServices still runs.
        for(int i = 0; i < entries.getCount(); i++)
            if(entries.getItem(i).toString().equals(screen.getString(entry)))
                shadowOf(menu).clickOnItem(i);
        // Lets any service work started by the chosen entry finish before the caller checks the
        // results.
        runServices();
    }

    @Test
    public void showsItsExpandedPlaylistAndPlaysATappedRow() throws Exception
    {
        // Four rows come from the expanded playlist, and the service's playlist carries the
        // screen's name as its folder.
        assertEquals("[Tone A, Tone E, Live tone, Test tone 440 Hz]", rows(screen, R.id.row_title).toString());
        assertEquals("Audio556422", audioService.getPlaylist().folder);
        tapRow(screen, 1);
        assertTrue(audioService.isPlaying());
        assertEquals("Tone E", text(screen, R.id.track_title));
        // Tone E lasts one second ("One second at 660 Hz" in the track-info test), so the total
        // reads 0:01 and the seek bar's max is 1000.
        assertEquals("0:01", text(screen, R.id.time_total));
        assertEquals(1000, ((SeekBar)screen.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void playPauseNextPreviousSeekAndStop() throws Exception
    {
        // With nothing tapped yet, play starts the first row, Tone A.
        click(screen, R.id.play);
        assertEquals("Tone A", text(screen, R.id.track_title));
        click(screen, R.id.pause);
        assertTrue(audioService.isPaused());
        click(screen, R.id.play);
        assertTrue(audioService.isPlaying());
        click(screen, R.id.next);
        assertEquals("Tone E", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Tone A", text(screen, R.id.track_title));
        seek(screen, 500);
        // Only a lower bound, because playback can move past the seek point before the position is
        // read.
        assertTrue(audioService.getCurrentPosition() >= 500);
        menu(screen, R.id.stop);
        assertTrue(audioService.isStopped());
        // A stop empties the title view.
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatChangeFromButtonsAndMenuAndAreKept() throws Exception
    {
        click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        // Tears the screen down and opens a fresh one; the checked menu items then show that both
        // modes survived.
        controller.pause().stop().destroy();
        screen = ScreenTestSupport.open(Audio556422.class).get();
        Menu menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesWhatIsPlayingAndOneTrack() throws Exception
    {
        tapRow(screen, 2);
        menu(screen, R.id.share);
        // A live stream is shared with its URL, while a bundled track (below) is shared by title
        // only.
        assertEquals("Listening to Live tone http://localhost:8000/stream", shared(screen));
        longPress(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone A", shared(screen));
        // Position 9 lies past the four rows, so no item is found and the error toast shows.
        contextItem(screen, 4, 9);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception
    {
        // With the playlist cleared, the rows after refresh can only come from a new expansion,
        // which leaves the status at SAVED.
        Audio556422_PlaylistManager.setCurrentPlaylist(null);
        menu(screen, R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio556422_PlaylistManager.getStatus(screen));
        assertEquals(4, rows(screen, R.id.row_title).size());
    }

    String trackInfo(int row) throws Exception
    {
        // Long-presses the row, picks the track-info entry and returns the shown dialog as one
        // string.
        longPress(row, R.string.audio_context_menu_track_info);
        return shownTrackInfo();
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusAndStaysAcrossRotation() throws Exception
    {
        String live = trackInfo(2);
        // For the live tone, the title part also holds a blank line and the stream's own title
        // before the first '|'.
        assertTrue(live, live.startsWith("Live tone\n\nTest tone 440 Hz|The stream is online"));
        assertTrue(live, live.contains("Bitrate: 64"));
        // A rotation: the new instance must still report the open track-info dialog and its title,
        // and keep its activity title.
        controller.recreate();
        screen = controller.get();
        assertTrue(screen.showingTrackInfo);
        assertTrue(screen.trackInfoTitle, screen.trackInfoTitle.startsWith("Live tone"));
        assertEquals(screen.getString(R.string.Audio556422_activity_title), screen.getTitle().toString());
    }

    @Test
    public void trackInfoShowsABundledTracksTitleAndDescription() throws Exception
    {
        // A bundled track has no status, so the middle part between the two bars is empty.
        assertEquals("Tone E||One second at 660 Hz", trackInfo(1));
    }

    @Test
    public void anUnreachableStreamStillClosesTheSpinner() throws Exception
    {
        // Nothing listens on port 1 of localhost, so the lookup fails; the result still holds the
        // title and description, with an empty status.
        Audio556422_PlaylistManager.getCurrentPlaylist().getItem(2).uri = "http://localhost:1/stream";
        assertEquals("Live tone||A live stream of a 440 Hz tone", trackInfo(2));
    }

    @Test
    public void setsABundledTrackAsNotificationSoundThroughThePermissionFlow() throws Exception
    {
        // The helper gets the action that picks notification sound for Tone E, plus 2 and
        // TYPE_NOTIFICATION; the permission steps all happen inside it.
        setSoundThroughThePermissionFlow(screen, () -> longPress(1, R.string.audio_context_menu_notification_sound), 2, RingtoneManager.TYPE_NOTIFICATION);
        longPress(2, R.string.audio_context_menu_ringtone);
        // Row 2 is the live stream, which is refused as a ringtone with a toast that names the
        // sound kind.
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
        // The shared check opens a fresh screen with no playlist, using R.id.prev as the control.
        assertNoPlaylistYetSaysSo(Audio556422.class, R.id.prev);
    }

    @Test
    public void givesTheBindingBackAfterThePlayerDies()
    {
        assertGivesTheBindingBackAfterThePlayerDies(controller);
    }
}
