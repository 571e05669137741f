/*
 * Tests screen 556427 under Robolectric. Each test opens the screen through ScreenTestSupport,
 * acts on it with clicks, menu picks, seeks and long-presses on rows, and then runs the services
 * those actions started with runServices. The shared audioService reports what the player did, and
 * toasts, dialogs and shared text show what the user saw. Most checks that touch the player are
 * made only after runServices, because intents sent to services are queued until then. The tests
 * that reopen or recreate the screen check which state survives the activity being rebuilt.
 */
package com.selratia.abdellah_mani3;

import static com.selratia.abdellah_mani3.ScreenTestSupport.assertGivesTheBindingBackAfterThePlayerDies;
import static com.selratia.abdellah_mani3.ScreenTestSupport.assertNoPlaylistYetSaysSo;
import static com.selratia.abdellah_mani3.ScreenTestSupport.assertUpGoesToTheHomeScreen;
import static com.selratia.abdellah_mani3.ScreenTestSupport.audioService;
import static com.selratia.abdellah_mani3.ScreenTestSupport.click;
import static com.selratia.abdellah_mani3.ScreenTestSupport.menu;
import static com.selratia.abdellah_mani3.ScreenTestSupport.optionsMenu;
import static com.selratia.abdellah_mani3.ScreenTestSupport.rows;
import static com.selratia.abdellah_mani3.ScreenTestSupport.runServices;
import static com.selratia.abdellah_mani3.ScreenTestSupport.seek;
import static com.selratia.abdellah_mani3.ScreenTestSupport.setSoundThroughThePermissionFlow;
import static com.selratia.abdellah_mani3.ScreenTestSupport.shared;
import static com.selratia.abdellah_mani3.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of screen 556427, reached from the home screen as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class Audio556427Test
{
    /**
     * The controller drives the screen's lifecycle; the tests use it for teardown, recreation and
     * the binding check.
     */
    ActivityController<Audio556427> controller;
    /**
     * Replaced whenever the screen is reopened or recreated, so later lookups act on the live
     * activity.
     */
    Audio556427 screen;

    /**
     * Runs before each test, so every test starts on a screen that has already been opened.
     */
    @Before
    public void open() throws Exception
    {
        controller = ScreenTestSupport.open(Audio556427.class);
        screen = controller.get();
    }

    /**
     * Gives the row at an adapter position, or null if the list has no view holder bound there.
     */
    RecyclerView.ViewHolder row(int position)
    {
        // Reads the list once before the holder lookup, the same way the tests read the row
        // titles.
        rows(screen, R.id.row_title);
        return ((RecyclerView)screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position);
    }

    /** Long-presses a row and picks an entry of its menu: track info, ringtone, notification, alarm, share. */
    void contextItem(int entry, int position) throws Exception
    {
        row(position).itemView.performLongClick();
        // The row's long-press menu is shown as an AlertDialog, so the entry is picked by its
        // index in that dialog's list view.
        shadowOf(((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getListView()).performItemClick(entry);
        // Picking an entry can start a service, such as a ringtone setter or a share, so the
        // started services run before the caller checks anything.
        runServices();
    }

    @Test
    public void showsTheExpandedPlaylistAndPlaysATappedRow() throws Exception
    {
        // The four rows, in playlist order, are what the expanded playlist holds.
        assertEquals("[Tone A, Tone E, Live tone, Test tone 440 Hz]", rows(screen, R.id.row_title).toString());
        row(1).itemView.performClick();
        runServices();
        assertTrue(audioService.isPlaying());
        assertEquals("Tone E", text(screen, R.id.track_title));
        // Total time and seek bar range are read only after runServices, once the player has the
        // track.
        assertEquals("0:01", text(screen, R.id.time_total));
        assertEquals(1000, ((SeekBar)screen.findViewById(R.id.seekbar)).getMax());
        // A position with no row plays nothing.
        screen.onItemClick(9);
        runServices();
        assertEquals("Tone E", audioService.getCurrentItem().title);
    }

    @Test
    public void playPauseNextPreviousSeekAndStop() throws Exception
    {
        row(0).itemView.performClick();
        runServices();
        click(screen, R.id.pause);
        assertTrue(audioService.isPaused());
        click(screen, R.id.play);
        assertTrue(audioService.isPlaying());
        click(screen, R.id.next);
        assertEquals("Tone E", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Tone A", text(screen, R.id.track_title));
        seek(screen, 500);
        // Checked with >= because playback may move past the target between the seek and the read.
        assertTrue(audioService.getCurrentPosition() >= 500);
        menu(screen, R.id.stop);
        assertTrue(audioService.isStopped());
        // After the stop, the title view is cleared to the empty string, not left showing the last
        // track.
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatChangeFromButtonsAndMenuAndAreKeptWithTheSavedPlaylist() throws Exception
    {
        // Each toggle reports its new mode in a toast, and the toast text is compared to the
        // string resource.
        click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The menu then moves repeat from one track to all tracks, so the repeat mode that is
        // checked later comes from the menu.
        menu(screen, R.id.repeat_mode_all);
        // Leaving the screen through pause, stop and destroy is what saves the playlist;
        // runServices then performs the save.
        controller.pause().stop().destroy();
        runServices();
        // A fresh controller stands for returning to the screen after it was closed.
        screen = ScreenTestSupport.open(Audio556427.class).get();
        // The playlist saved on leaving is loaded again, with the modes from the preferences.
        assertEquals(PlaylistStatus.SAVED, Audio556427_PlaylistManager.getStatus(screen));
        assertEquals(4, rows(screen, R.id.row_title).size());
        Menu menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesWhatIsPlayingAndOneTrack() throws Exception
    {
        row(2).itemView.performClick();
        runServices();
        menu(screen, R.id.share);
        // While a live stream plays, the shared text is its title followed by its stream address.
        assertEquals("Listening to Live tone http://localhost:8000/stream", shared(screen));
        contextItem(4, 0);
        // Entry 4 on row 0 shares just that track's title, even though a different row is playing.
        assertEquals("Listening to Tone A", shared(screen));
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndStopsItsSpinner() throws Exception
    {
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Toolbar toolbar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // The refresh item's action view is expanded as the spinner as soon as it is clicked,
        // before any service runs.
        assertTrue(toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
        runServices();
        // Once the expansion has run, the spinner collapses.
        assertFalse(toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio556427_PlaylistManager.getStatus(screen));
        assertEquals(4, rows(screen, R.id.row_title).size());
    }

    /**
     * Opens the info dialog through context entry 0 and joins six fields, each followed by "|". A
     * hidden view adds only the separator, so "Tone E|SoX|Test tones|2026||One second at 660 Hz|"
     * means the shoutcast field was hidden.
     */
    String trackInfo(int position) throws Exception
    {
        contextItem(0, position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        StringBuilder shown = new StringBuilder();
        for(int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text})
        {
            TextView view = dialog.findViewById(id);
            shown.append(view.getVisibility() == TextView.VISIBLE ? view.getText() : "").append("|");
        }
        return shown.toString();
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusAndStaysAcrossRotation() throws Exception
    {
        String live = trackInfo(2);
        // For the stream, the title field holds two lines, the artist, album and year fields are
        // empty, and the shoutcast field starts with the online status.
        assertTrue(live, live.startsWith("Live tone\n\nTest tone 440 Hz||||The stream is online"));
        assertTrue(live, live.contains("Bitrate: 64"));
        // Recreating the activity stands in for a rotation; the screen must still report the
        // dialog as shown, keep its title and reset the activity title.
        controller.recreate();
        screen = controller.get();
        assertTrue(screen.showingTrackInfo);
        assertTrue(screen.trackInfoTitle, screen.trackInfoTitle.startsWith("Live tone"));
        assertEquals(screen.getString(R.string.Audio556427_activity_title), screen.getTitle().toString());
    }

    @Test
    public void trackInfoShowsABundledTracksTags() throws Exception
    {
        // The host's part: the retriever knows the tags of the bundled file, found by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor file = screen.getAssets().openFd("Audio556427/tone_660.ogg");
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone E");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "SoX");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        // With tags present, title, artist, album and year come from the file, the shoutcast field
        // stays hidden and the description follows.
        assertEquals("Tone E|SoX|Test tones|2026||One second at 660 Hz|", trackInfo(1));
    }

    @Test
    public void anUnreachableStreamStillClosesTheSpinner() throws Exception
    {
        // The stream address is moved to port 1 on localhost, where the test starts no server, so
        // the status lookup fails.
        Audio556427_PlaylistManager.getCurrentPlaylist().getItem(2).uri = "http://localhost:1/stream";
        // When the lookup fails, the dialog still opens, with only the title and the description
        // shown.
        assertEquals("Live tone|||||A live stream of a 440 Hz tone|", trackInfo(2));
    }

    @Test
    public void setsABundledTrackAsRingtoneThroughThePermissionFlow() throws Exception
    {
        // Row 0 is set as the ringtone through context entry 1, the permission flow is completed,
        // and the ringtone type is checked.
        setSoundThroughThePermissionFlow(screen, () -> contextItem(1, 0), 1, RingtoneManager.TYPE_RINGTONE);
        // Entry 3 is the alarm entry; on row 2, the live stream, it is refused with a toast that
        // names the alarm sound.
        contextItem(3, 2);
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
        // With no playlist loaded, pressing next must report the missing playlist instead of
        // playing.
        assertNoPlaylistYetSaysSo(Audio556427.class, R.id.next);
    }

    @Test
    public void givesTheBindingBackAfterThePlayerDies()
    {
        assertGivesTheBindingBackAfterThePlayerDies(controller);
    }
}
