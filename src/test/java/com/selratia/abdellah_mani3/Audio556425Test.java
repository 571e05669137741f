/*
 * Exercises screen 556425 under Robolectric through ScreenTestSupport, as a user reaches its
 * features: rows, controls, menus, dialogs, and the per-row context menu picked by group and row.
 * Tests share state with audioService and the 556425 playlist manager, so they read the player and
 * the current playlist directly. Tests that rotate or reopen assign the new instance to screen
 * before reading views again. One test starts a local HTTP server to count how often a stream's
 * status page is fetched.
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
import static com.selratia.abdellah_mani3.ScreenTestSupport.shared;
import static com.selratia.abdellah_mani3.ScreenTestSupport.tapRow;
import static com.selratia.abdellah_mani3.ScreenTestSupport.text;
import static com.selratia.abdellah_mani3.ScreenTestSupport.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** The jobs of screen 556425, reached from the home screen as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class Audio556425Test
{
    /**
     * Kept so that tests can drive the screen's lifecycle: pause, stop, destroy and recreate.
     */
    ActivityController<Audio556425> controller;
    /**
     * Replaced after each recreate or reopen, so that reads go to the live instance.
     */
    Audio556425 screen;

    @Before
    public void open() throws Exception
    {
        controller = ScreenTestSupport.open(Audio556425.class);
        screen = controller.get();
    }

    String dialogText(int id)
    {
        // Reads a text view from the most recent dialog; the id must exist in that dialog's
        // layout, or the cast gets null and getText throws.
        return ((TextView)ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheExpandedPlaylistAndPlaysATappedRow() throws Exception
    {
        // The four expanded rows, with the live tone at position 2.
        assertEquals("[Tone A, Tone E, Live tone, Test tone 440 Hz]", rows(screen, R.id.row_title).toString());
        tapRow(screen, 1);
        assertTrue(audioService.isPlaying());
        assertEquals("Tone E", text(screen, R.id.track_title));
        // Tone E lasts one second, so the total shows 0:01 and the seek bar's max is 1000.
        assertEquals("0:01", text(screen, R.id.time_total));
        assertEquals(1000, ((SeekBar)screen.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void playPauseNextPreviousAndStop() throws Exception
    {
        // With no row tapped, play starts at Tone A.
        click(screen, R.id.play);
        assertEquals("Tone A", text(screen, R.id.track_title));
        click(screen, R.id.next);
        assertEquals("Tone E", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Tone A", text(screen, R.id.track_title));
        click(screen, R.id.pause);
        assertTrue(audioService.isPaused());
        click(screen, R.id.play);
        assertTrue(audioService.isPlaying());
        menu(screen, R.id.stop);
        assertTrue(audioService.isStopped());
        // A stop also empties the title view.
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatChangeFromButtonsAndMenuAndAreKept() throws Exception
    {
        click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        // Closes the screen and opens a new one, so the checked menu items prove the modes were
        // kept.
        controller.pause().stop().destroy();
        screen = ScreenTestSupport.open(Audio556425.class).get();
        Menu menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesWhatIsPlayingAndOneTrack() throws Exception
    {
        tapRow(screen, 0);
        menu(screen, R.id.share);
        assertEquals("Listening to Tone A", shared(screen));
        // Group 4 shares; row 2 is the live stream, so its URL is added to the text.
        contextItem(screen, 4, 2);
        assertEquals("Listening to Live tone http://localhost:8000/stream", shared(screen));
        // Row 9 lies past the four rows, so the item lookup fails and the error toast shows.
        contextItem(screen, 4, 9);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgainUnderASpinner() throws Exception
    {
        Playlist before = Audio556425_PlaylistManager.getCurrentPlaylist();
        // Takes the refresh item from the toolbar's own menu so its action view can be watched; it
        // stays expanded while the refresh runs.
        MenuItem refresh = ((Toolbar)screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        // After the queued service work completes, the action view collapses again.
        runServices();
        assertFalse(refresh.isActionViewExpanded());
        // Compares identity, not contents: the refresh must install a new Playlist object.
        assertTrue(before != Audio556425_PlaylistManager.getCurrentPlaylist());
        assertEquals(4, rows(screen, R.id.row_title).size());
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusAndStaysAcrossRotation() throws Exception
    {
        // Tone A is started first, so after the rotation the title view can show that playback
        // carried on.
        tapRow(screen, 0);
        String live = trackInfo(screen, 2);
        // The live text runs: title, blank line, stream title, then the status lines, beginning
        // with the listener count.
        assertTrue(live, live.startsWith("Live tone\n\nTest tone 440 Hz|The stream is online\nListeners: "));
        // The status ends with maximum listeners 32 and a bitrate of 64 kbit/s, and the
        // description follows the last '|'.
        assertTrue(live, live.endsWith("Maximum listeners: 32\nBitrate: 64 kbit/s|A live stream of a 440 Hz tone"));
        controller.recreate();
        screen = controller.get();
        // Lets service work resume after the recreate, before the reshown dialog is checked.
        runServices();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The text before the first '|' is the title, which the reshown dialog's title view must
        // match.
        assertEquals(live.substring(0, live.indexOf('|')), dialogText(R.id.title_text));
        assertEquals("Tone A", text(screen, R.id.track_title));
        assertEquals(screen.getString(R.string.Audio556425_activity_title), screen.getTitle().toString());
    }

    @Test
    public void trackInfoShowsABundledTracksTitleAndDescription() throws Exception
    {
        assertEquals("Tone A||One second at 440 Hz", trackInfo(screen, 0));
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception
    {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back below to build the stream
        // URI.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Only requests for /7.html are counted; each one gets a 404 with no body, so the status
        // lookup fails.
        server.createContext("/7.html", exchange ->
        {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try
        {
            // Points the live tone at this server, so its status page is requested from it.
            Audio556425_PlaylistManager.getCurrentPlaylist().getItem(2).uri = "http://localhost:" + server.getAddress().getPort() + "/stream";
            // The spinner closes on the failure, and the dialog shows the title and description.
            assertEquals("Live tone||A live stream of a 440 Hz tone", trackInfo(screen, 2));
            ShadowDialog.getLatestDialog().dismiss();
            // The memo outlives a rotation; the stream's page is not asked for again.
            controller.recreate();
            screen = controller.get();
            runServices();
            assertEquals("Live tone||A live stream of a 440 Hz tone", trackInfo(screen, 2));
            // One request across both lookups, even after the rotation: the second lookup shows
            // the same text without fetching again.
            assertEquals(1, asked.get());
        }
        finally
        {
            // Stops at once, and also when an assertion above fails.
            server.stop(0);
        }
    }

    @Test
    public void setsABundledTrackAsRingtoneNotificationAndAlarmButNotALiveStream() throws Exception
    {
        // Storage is mounted and write permission granted before any sound is set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Groups 1 to 3 map through types[group - 1]: group 1 to ringtone, 2 to notification, 3 to
        // alarm; row 0 is Tone A each time.
        for(int group = 1; group <= 3; group++)
        {
            contextItem(screen, group, 0);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[group - 1]));
        }
        // Row 2 is the live stream, so group 3 refuses it with a toast that names the alarm sound.
        contextItem(screen, 3, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedStoragePermissionSetsNothing() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without the permission, the screen asks for it first; for group 2 the request carries
        // code 2.
        contextItem(screen, 2, 0);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Answers that request with a denial, as a user who refuses would.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        runServices();
        // No default notification sound has been written.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aSaveLeftOverFromTheLastVisitDoesNotHideThePlaylist() throws Exception
    {
        // Closes the screen first, so the status written next is what the reopened screen reads.
        controller.pause().stop().destroy();
        // Leaves a SAVING status in the manager's preferences; commit writes it before the reopen.
        screen.getSharedPreferences("com.selratia.abdellah_mani3.Audio556425.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.SAVING.name()).commit();
        screen = ScreenTestSupport.open(Audio556425.class).get();
        // The stale status must not stop the four rows from showing.
        assertEquals(4, rows(screen, R.id.row_title).size());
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
        assertNoPlaylistYetSaysSo(Audio556425.class, R.id.next);
    }

    @Test
    public void givesTheBindingBackAfterThePlayerDies()
    {
        assertGivesTheBindingBackAfterThePlayerDies(controller);
    }
}
