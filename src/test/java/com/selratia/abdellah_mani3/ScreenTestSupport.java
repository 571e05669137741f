package com.selratia.abdellah_mani3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for screen tests: the stream server runs, every track plays for a second, a screen
 * opens from the home screen, and the services that the screen starts run as Android would run them.
 */
class ScreenTestSupport
{
    static AudioService audioService;

    /** Opens a screen by tapping its title on the home screen. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception
    {
        // The support library's LocalBroadcastManager is a singleton that Robolectric does not reset
        // between tests; a new one keeps the screens of earlier tests from hearing this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        StreamServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView)((ViewGroup)home.findViewById(android.R.id.content)).getChildAt(0);
        layout(list);
        for(int i = 0; i < list.getChildCount(); i++)
            if(((TextView)list.getChildAt(i)).getText().equals(home.getString(home.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string", home.getPackageName()))))
                list.performItemClick(list.getChildAt(i), i, i);
        ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup();
        runServices();
        return controller;
    }

    /** Runs the services that were started, and what they start in turn, until none is left. */
    static void runServices() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLooper.idleMainLooper();
        for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper())
        {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if(type == AudioService.class)
                audioService.onStartCommand(intent, 0, 1);
            else if(IntentService.class.isAssignableFrom(type))
            {
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                service.onStartCommand(intent, 0, 1);
                shadowOf((Looper)ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
        }
    }

    static void layout(View view)
    {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** The titles of the playlist rows that the screen shows. */
    static List<String> rows(Activity screen, int titleId)
    {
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
}
