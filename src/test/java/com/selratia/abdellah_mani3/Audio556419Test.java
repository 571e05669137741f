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
import android.app.Dialog;
import android.app.Activity;
import android.app.AppOpsManager;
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
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The jobs of screen 556419, reached from the home screen as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class Audio556419Test
{
    ActivityController<Audio556419> controller;
    Audio556419 screen;

    @Before
    public void open() throws Exception
    {
        controller = ScreenTestSupport.open(Audio556419.class);
        screen = controller.get();
    }

    void tapRow(int position) throws Exception
    {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        rows(screen, R.id.row_title);
        recycler.getChildAt(position).performClick();
        runServices();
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

    /** A choice in a row's long-press menu: the group is the job, the item id the row. */
    void contextItem(int group, int position) throws Exception
    {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        runServices();
    }

    @Test
    public void showsTheExpandedPlaylistAndPlaysATappedRow() throws Exception
    {
        assertEquals("[Tone A, Tone E, Live tone, Test tone 440 Hz]", rows(screen, R.id.row_title).toString());
        tapRow(1);
        assertTrue(audioService.isPlaying());
        assertEquals("Tone E", text(screen, R.id.track_title));
        assertEquals("0:01", text(screen, R.id.time_total));
        assertEquals(1000, ((SeekBar)screen.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void playPauseNextPreviousSeekAndStop() throws Exception
    {
        tapRow(0);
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
        assertEquals("0:00", text(screen, R.id.time_current));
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
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        controller.pause().stop().destroy();
        screen = ScreenTestSupport.open(Audio556419.class).get();
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesWhatIsPlayingAndOneTrack() throws Exception
    {
        tapRow(2);
        menu(R.id.share);
        assertEquals("Listening to Live tone http://localhost:8000/stream",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        contextItem(4, 0);
        assertEquals("Listening to Tone A", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        contextItem(4, 9);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception
    {
        Audio556419_PlaylistManager.setCurrentPlaylist(null);
        menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio556419_PlaylistManager.getStatus(screen));
        assertEquals(4, rows(screen, R.id.row_title).size());
    }

    String trackInfo(int position) throws Exception
    {
        contextItem(6, position);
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
        assertTrue(screen.showingTrackInfo);
        assertTrue(screen.trackInfoTitle, screen.trackInfoTitle.startsWith("Live tone"));
        assertEquals(screen.getString(R.string.Audio556419_activity_title), screen.getTitle().toString());
    }

    @Test
    public void trackInfoShowsABundledTracksTitleAndDescription() throws Exception
    {
        assertEquals("Tone A||One second at 440 Hz", trackInfo(0));
    }

    @Test
    public void anUnreachableStreamStillClosesTheSpinner() throws Exception
    {
        Audio556419_PlaylistManager.getCurrentPlaylist().getItem(2).uri = "http://localhost:1/stream";
        assertEquals("Live tone||A live stream of a 440 Hz tone", trackInfo(2));
    }

    @Test
    public void setsABundledTrackAsRingtoneThroughThePermissionFlow() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Until the user allows it on the settings screen, the app may not write settings.
        ((AppOpsManager)screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_DEFAULT);
        contextItem(1, 0);
        AlertDialog ask = (AlertDialog)ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.selratia.abdellah_mani3", settings.getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // The storage permission is refused first, then granted.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        runServices();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(1, 0);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);

        contextItem(3, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upGoesToTheHomeScreen()
    {
        MenuItem home = new RoboMenuItem(android.R.id.home);
        assertTrue(screen.onOptionsItemSelected(home));
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withNoPlaylistYetTheControlsSaySo() throws Exception
    {
        Audio556419 loading = org.robolectric.Robolectric.buildActivity(Audio556419.class).setup().get();
        loading.findViewById(R.id.next).performClick();
        assertEquals(loading.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        assertFalse(audioService.isPlaying());
    }
}
