package com.selratia.abdellah_mani3;

import static com.selratia.abdellah_mani3.ScreenTestSupport.audioService;
import static com.selratia.abdellah_mani3.ScreenTestSupport.rows;
import static com.selratia.abdellah_mani3.ScreenTestSupport.runServices;
import static com.selratia.abdellah_mani3.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The jobs of screen 556422, reached from the home screen as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class Audio556422Test
{
    ActivityController<Audio556422> controller;
    Audio556422 screen;

    @Before
    public void open() throws Exception
    {
        controller = ScreenTestSupport.open(Audio556422.class);
        screen = controller.get();
    }

    RecyclerView recycler()
    {
        rows(screen, R.id.row_title);
        return screen.findViewById(R.id.recycler);
    }

    void click(int id) throws Exception
    {
        screen.findViewById(id).performClick();
        runServices();
    }

    void menu(int id) throws Exception
    {
        shadowOf(screen).clickMenuItem(id);
        runServices();
    }

    /** Long-presses a row and picks the entry with this text from its menu. */
    void longPress(int row, int entry) throws Exception
    {
        recycler().getChildAt(row).performLongClick();
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog menu = (android.app.AlertDialog)ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for(int i = 0; i < entries.getCount(); i++)
            if(entries.getItem(i).toString().equals(screen.getString(entry)))
                shadowOf(menu).clickOnItem(i);
        runServices();
    }

    @Test
    public void showsItsExpandedPlaylistAndPlaysATappedRow() throws Exception
    {
        assertEquals("[Tone A, Tone E, Live tone, Test tone 440 Hz]", rows(screen, R.id.row_title).toString());
        assertEquals("Audio556422", audioService.getPlaylist().folder);
        recycler().getChildAt(1).performClick();
        runServices();
        assertTrue(audioService.isPlaying());
        assertEquals("Tone E", text(screen, R.id.track_title));
        assertEquals("0:01", text(screen, R.id.time_total));
        assertEquals(1000, ((SeekBar)screen.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void playPauseNextPreviousSeekAndStop() throws Exception
    {
        click(R.id.play);
        assertEquals("Tone A", text(screen, R.id.track_title));
        click(R.id.pause);
        assertTrue(audioService.isPaused());
        click(R.id.play);
        assertTrue(audioService.isPlaying());
        click(R.id.next);
        assertEquals("Tone E", text(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", text(screen, R.id.track_title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        ShadowLooper.idleMainLooper();
        assertTrue(audioService.getCurrentPosition() >= 500);
        menu(R.id.stop);
        assertTrue(audioService.isStopped());
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatChangeFromButtonsAndMenuAndAreKept() throws Exception
    {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        controller.pause().stop().destroy();
        screen = ScreenTestSupport.open(Audio556422.class).get();
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesWhatIsPlayingAndOneTrack() throws Exception
    {
        recycler().getChildAt(2).performClick();
        runServices();
        menu(R.id.share);
        assertEquals("Listening to Live tone http://localhost:8000/stream",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        longPress(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone A", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        RoboMenuItem outOfRange = new RoboMenuItem(9);
        outOfRange.setGroupId(4);
        screen.onContextItemSelected(outOfRange);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception
    {
        Audio556422_PlaylistManager.setCurrentPlaylist(null);
        menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio556422_PlaylistManager.getStatus(screen));
        assertEquals(4, rows(screen, R.id.row_title).size());
    }

    String trackInfo(int row) throws Exception
    {
        longPress(row, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView)dialog.findViewById(R.id.title_text)).getText() + "|" + ((TextView)dialog.findViewById(R.id.shoutcast_text)).getText()
                + "|" + ((TextView)dialog.findViewById(R.id.description_text)).getText();
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusAndStaysAcrossRotation() throws Exception
    {
        String live = trackInfo(2);
        assertTrue(live, live.startsWith("Live tone\n\nTest tone 440 Hz|The stream is online"));
        assertTrue(live, live.contains("Bitrate: 64"));
        controller.recreate();
        screen = controller.get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(screen.getString(R.string.Audio556422_activity_title), screen.getTitle().toString());
    }

    @Test
    public void trackInfoShowsABundledTracksTitleAndDescription() throws Exception
    {
        assertEquals("Tone E||One second at 660 Hz", trackInfo(1));
    }

    @Test
    public void anUnreachableStreamStillClosesTheSpinner() throws Exception
    {
        Audio556422_PlaylistManager.getCurrentPlaylist().getItem(2).uri = "http://localhost:1/stream";
        assertEquals("Live tone||A live stream of a 440 Hz tone", trackInfo(2));
    }

    @Test
    public void setsABundledTrackAsNotificationSoundThroughThePermissionFlow() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Until the user allows it on the settings screen, the app may not write settings.
        ((AppOpsManager)screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_DEFAULT);
        longPress(1, R.string.audio_context_menu_notification_sound);
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.selratia.abdellah_mani3", settings.getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // The storage permission is refused first, then granted.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        runServices();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        longPress(1, R.string.audio_context_menu_notification_sound);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);

        longPress(2, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upGoesToTheHomeScreen()
    {
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withNoPlaylistYetTheControlsSaySo() throws Exception
    {
        Audio556422 loading = Robolectric.buildActivity(Audio556422.class).setup().get();
        loading.findViewById(R.id.prev).performClick();
        assertEquals(loading.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        assertFalse(audioService.isPlaying());
    }
}
