package com.selratia.abdellah_mani3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The host's part for screen tests: the stream server runs, every track plays for a second, a screen
 * opens from the home screen, and the services that the screen starts run as Android would run them;
 * the steps a user takes on a screen; and starting a service and hearing broadcasts, which the
 * service tests use too.
 */
class ScreenTestSupport
{
    /**
     * One player for all screens of a test: open makes it, binding to AudioService yields its
     * binder, and runServices hands it AudioService starts instead of building a new one.
     */
    static AudioService audioService;

    /** Opens a screen by tapping its title on the home screen. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception
    {
        // The support library's LocalBroadcastManager is a singleton that Robolectric does not reset
        // between tests; a new one keeps the screens of earlier tests from hearing this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Returns at once when the server already runs, so each open may call it.
        StreamServer.start();
        // Every media source reports a duration of 1000 ms and no preparation delay, which is why
        // every track plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // AsyncTasks run on the calling thread when executed, so a screen's loading is done before
        // the test looks at it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The home screen's content view holds the list as its only child.
        ListView list = (ListView)((ViewGroup)home.findViewById(android.R.id.content)).getChildAt(0);
        // The list makes its rows only once it is laid out; without this it has no children to
        // match.
        layout(list);
        for(int i = 0; i < list.getChildCount(); i++)
            if(((TextView)list.getChildAt(i)).getText().equals(home.getString(home.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string", home.getPackageName()))))
                list.performItemClick(list.getChildAt(i), i, i);
        // The intent the home screen started carries whatever it put there for the screen.
        ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup();
        runServices();
        return controller;
    }

    /** Runs the services that were started, and what they start in turn, until none is left. */
    static void runServices() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLooper.idleMainLooper();
        // The main looper is idled after each service so that what it posted, broadcasts included,
        // runs before the next started service is taken.
        for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper())
        {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // Started services other than AudioService and IntentService subclasses are taken off
            // the queue and not run.
            if(type == AudioService.class)
                audioService.onStartCommand(intent, 0, 1);
            else if(IntentService.class.isAssignableFrom(type))
                start(Robolectric.buildService(type.asSubclass(Service.class), intent).create(), intent, 1);
        }
    }

    /** Starts the service with the intent as startService would, and lets its worker thread run. */
    static void start(ServiceController<? extends Service> controller, Intent intent, int startId)
    {
        Service service = controller.withIntent(intent).startCommand(0, startId).get();
        // An IntentService handles its intents on its own looper in the field mServiceLooper;
        // idling it runs onHandleIntent now, on this thread.
        shadowOf((Looper)ReflectionHelpers.getField(service, "mServiceLooper")).idle();
    }

    /** Hears the local broadcasts named prefix + name, for each of the names. */
    static void listen(String prefix, Consumer<Intent> heard, String... names)
    {
        IntentFilter filter = new IntentFilter();
        for(String name : names)
            filter.addAction(prefix + name);
        // Lets broadcasts that carry CATEGORY_DEFAULT match; a broadcast without categories
        // matches anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                heard.accept(intent);
            }
        }, filter);
    }

    static void layout(View view)
    {
        // The same 480 by 800 size that StartApp draws at.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** The titles of the playlist rows that the screen shows. */
    static List<String> rows(Activity screen, int titleId)
    {
        // Only rows laid out within the 800 pixels are counted.
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        layout(recycler);
        List<String> titles = new ArrayList<>();
        for(int i = 0; i < recycler.getChildCount(); i++)
            titles.add(((TextView)recycler.getChildAt(i).findViewById(titleId)).getText().toString());
        return titles;
    }

    static String text(Activity screen, int id)
    {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    static void click(Activity screen, int id) throws Exception
    {
        screen.findViewById(id).performClick();
        runServices();
    }

    static void menu(Activity screen, int id) throws Exception
    {
        shadowOf(screen).clickMenuItem(id);
        runServices();
    }

    static void tapRow(Activity screen, int position) throws Exception
    {
        // Lays the list out so the row at this child index exists; the index matches the list
        // position only while the list is not scrolled.
        rows(screen, R.id.row_title);
        ((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(position).performClick();
        runServices();
    }

    /** A choice in a row's long-press menu: the group is the job, the item id the row. */
    static void contextItem(Activity screen, int group, int position) throws Exception
    {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        runServices();
    }

    static void seek(Activity screen, int progress)
    {
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user's drag would, without moving the bar's own progress.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
        ShadowLooper.idleMainLooper();
    }

    /** The options menu as the screen makes and prepares it. */
    static Menu optionsMenu(Activity screen)
    {
        // One menu for both calls, so onPrepareOptionsMenu sees what onCreateOptionsMenu added.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The text that the screen last shared. */
    static String shared(Activity screen)
    {
        // Takes the started activity off the queue, so a second call sees the next share.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Title, stream status and description shown by a track-info dialog. */
    static String trackInfoOf(Dialog dialog)
    {
        return ((TextView)dialog.findViewById(R.id.title_text)).getText() + "|" + ((TextView)dialog.findViewById(R.id.shoutcast_text)).getText()
                + "|" + ((TextView)dialog.findViewById(R.id.description_text)).getText();
    }

    /** What the track-info dialog that is showing shows. */
    static String shownTrackInfo()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return trackInfoOf(dialog);
    }

    /** Picks track info in a row's long-press menu and returns what its dialog shows. */
    static String trackInfo(Activity screen, int position) throws Exception
    {
        contextItem(screen, 6, position);
        return shownTrackInfo();
    }

    interface Step
    {
        void run() throws Exception;
    }

    /**
     * Sets a bundled track as the sound of this type: the screen asks to write settings and opens the settings
     * screen, where the user allows it; the storage permission is refused first (nothing is set), then granted.
     */
    static void setSoundThroughThePermissionFlow(Activity screen, Step pick, int requestCode, int type) throws Exception
    {
        // Storage must be mounted for the screen to get as far as the storage permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Until the user allows it on the settings screen, the app may not write settings.
        ((AppOpsManager)screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_DEFAULT);
        pick.run();
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.selratia.abdellah_mani3", settings.getDataString());
        // Granted before the result comes back, so the returning screen finds it allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // The storage request is refused here, which must leave the sound unset.
        screen.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        runServices();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both permissions held, the same pick now sets the sound.
        pick.run();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null);
    }

    static void assertUpGoesToTheHomeScreen(Activity screen)
    {
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** When the player dies while the screen is bound, the screen still gives its binding back when it stops. */
    static void assertGivesTheBindingBackAfterThePlayerDies(ActivityController<? extends Activity> controller)
    {
        Application app = RuntimeEnvironment.getApplication();
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        // The last connection bound is the one the screen under test made.
        ServiceConnection connection = bound.get(bound.size() - 1);
        // The binding stays open after this; only unbindService gives it back.
        connection.onServiceDisconnected(new ComponentName(app, AudioService.class));
        controller.pause().stop();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
    }

    /** A screen opened with no playlist yet says so when this control is pressed, and plays nothing. */
    static void assertNoPlaylistYetSaysSo(Class<? extends Activity> type, int control)
    {
        // Built directly rather than through open; audioService still has to be set by an earlier
        // open in the test.
        Activity loading = Robolectric.buildActivity(type).setup().get();
        loading.findViewById(control).performClick();
        assertEquals(loading.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        assertFalse(audioService.isPlaying());
    }
}
