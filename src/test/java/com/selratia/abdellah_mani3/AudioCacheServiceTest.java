/*
 * Tests AudioCacheService against a local HTTP server that serves a short byte array as an mp3.
 * Each test starts and binds the service as a screen would, asks it to download, delete, save,
 * load or merge cache files, and then runs any services it started. The broadcasts heard along the
 * way are checked by the last segment of their action name. setUp clears the static broadcast
 * manager and cache maps and makes AsyncTasks run inline, so one test's state and timing cannot
 * leak into the next. Several tests also check that the foreground notification is dropped when
 * the work ends.
 */
package com.selratia.abdellah_mani3;

import static com.selratia.abdellah_mani3.ScreenTestSupport.listen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.selratia.abdellah_mani3.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Action and extra prefixes the service uses for its intents; the broadcast prefix is passed
     * to listen in setUp.
     */
    private static final String ACTION = "com.example.audioapp.AudioCache.action.";
    private static final String EXTRA = "com.example.audioapp.extra.";
    /**
     * The bytes served as the song body; after a download, the cached file must equal them byte
     * for byte.
     */
    private static final byte[] SONG = "ID3 not really a song".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the listener receives is appended here in arrival order.
     */
    private final List<Intent> heard = new ArrayList<>();
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private String song;

    @Before
    public void setUp() throws Exception
    {
        // Static state of the last test goes, as in a new process.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Clears the cached maps held in the static field as well, so every test starts with none
        // loaded.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Makes AsyncTasks run on the calling thread, so their work has finished by the time the
        // next line runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port; the song URI is built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Only this path is served, so the "missing" URIs used below get a not-found reply from
        // the HTTP server.
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.start();
        song = "http://localhost:" + server.getAddress().getPort() + "/song.mp3";
        // Records all seven cache broadcasts; heardNames later reduces each to its final segment.
        listen("com.example.audioapp.AudioCache.broadcast.", heard::add, "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "LOADED", "SAVED", "DELETED", "ERROR");
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    /** Starts the service with the intent and binds it, as a screen does. */
    private AudioCacheService start(Intent intent)
    {
        // Start id 1 is used for the first start; the binder's weak reference then gives the
        // running service instance.
        controller = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>)controller.get().onBind(intent);
        return binder.serviceReference.get();
    }

    private AudioCacheService start()
    {
        return start(new Intent(ACTION + "START"));
    }

    /** Sends the running service a start intent. */
    private void command(Intent intent)
    {
        // Start id 2 marks a later start command sent to a service that is already running.
        controller.withIntent(intent).startCommand(0, 2);
    }

    /** Runs the services started so far, each on its own thread as Android does, and delivers their broadcasts. */
    private void runStartedServices() throws Exception
    {
        // Loops until no started service is left, because running one service can start another.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
        {
            // The service class is resolved from the intent's component, so any service the cache
            // starts can be run.
            Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            ScreenTestSupport.start(Robolectric.buildService(type, next).create(), next, 1);
            // Idling the main looper delivers the broadcasts the service posted.
            ShadowLooper.idleMainLooper();
        }
    }

    private List<String> heardNames()
    {
        List<String> names = new ArrayList<>();
        for (Intent intent : heard)
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return names;
    }

    private Intent last(String name)
    {
        // Takes the last broadcast with that name; if none was heard, lastIndexOf gives -1 and get
        // throws.
        return heard.get(heardNames().lastIndexOf(name));
    }

    private String download(AudioCacheService cache, String uri) throws Exception
    {
        // startDownload returns true once the download is queued; the download itself runs in
        // runStartedServices.
        assertTrue(cache.startDownload(uri, false, false, null));
        runStartedServices();
        return cache.getPath(uri);
    }

    @Test
    public void downloadsIntoTheCache() throws Exception
    {
        AudioCacheService cache = start();
        String path = download(cache, song);
        // A new download is announced as DOWNLOADING and then DOWNLOADED, with nothing else in
        // between.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), heardNames());
        assertEquals(path, last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals(Status.DOWNLOADED, cache.getItem(song).status);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void answersAlreadyInCacheWithoutANotification() throws Exception
    {
        AudioCacheService cache = start();
        String path = download(cache, song);
        heard.clear();
        // A second request for the same cached URI is answered at once with ALREADY_IN_CACHE and
        // starts no service.
        assertTrue(cache.startDownload(song, false, false, null));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("ALREADY_IN_CACHE"), heardNames());
        assertEquals(path, heard.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deletesACachedFile() throws Exception
    {
        AudioCacheService cache = start();
        String path = download(cache, song);
        command(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", song));
        ShadowLooper.idleMainLooper();
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        // Deleting the file puts the item back to READY rather than removing the entry.
        assertEquals(Status.READY, cache.getItem(song).status);
    }

    /** Downloads the song under the cache file name, saves and ends the service as a closing app does. */
    private String downloadAndSave(String fileName) throws Exception
    {
        AudioCacheService cache = start();
        // Choosing the file starts a load, which has to run before the download.
        cache.changeFile(fileName);
        runStartedServices();
        String path = download(cache, song);
        command(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", fileName));
        runStartedServices();
        assertTrue(heardNames().contains("SAVED"));
        controller.destroy();
        // Dropping the registered map forces the next service to read the map from the saved file.
        AudioCacheService.registerMap(fileName, null);
        return path;
    }

    @Test
    public void savesTheMapAndLoadsItInANewService() throws Exception
    {
        String path = downloadAndSave("audio_cache.dat");
        AudioCacheService cache = start();
        cache.changeFile("audio_cache.dat");
        runStartedServices();
        // The new service's last broadcast is LOADED, and the saved entry still has its keep flag
        // set.
        assertEquals("LOADED", heardNames().get(heard.size() - 1));
        assertEquals(path, cache.getPath(song));
        assertTrue(cache.getItem(song).keep);
    }

    @Test
    public void mergesALegacyCacheFileAndDeletesIt() throws Exception
    {
        String path = downloadAndSave("Audio556419_cache.dat");
        AudioCacheService cache = start();
        cache.changeFile("audio_cache.dat");
        // The legacy map is merged into the current one, and its file is removed once the started
        // services have run.
        cache.mergeAndDelete("Audio556419_cache.dat");
        runStartedServices();
        assertEquals(path, cache.getPath(song));
        assertFalse(app.getFileStreamPath("Audio556419_cache.dat").exists());
    }

    @Test
    public void recordsADownloadForTheFileItWasAskedFor() throws Exception
    {
        AudioCacheService cache = start();
        cache.changeFile("a.dat");
        runStartedServices();
        cache.startDownload(song, false, false, null);
        // The file is switched while the download is still queued, yet the result is written into
        // a.dat, the file that was current when it was asked for.
        cache.changeFile("b.dat");
        runStartedServices();
        assertEquals(Status.DOWNLOADED, AudioCacheMap.load(app.getFileStreamPath("a.dat")).getStatus(song));
        assertTrue(heardNames().contains("DOWNLOADED"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void givesUpTheNotificationWhenADownloadForTheFileLeftFails() throws Exception
    {
        AudioCacheService cache = start();
        cache.changeFile("a.dat");
        runStartedServices();
        String missing = song.replace("song", "missing");
        // The missing path makes the queued download fail after the file has changed.
        cache.startDownload(missing, false, false, null);
        cache.changeFile("b.dat");
        runStartedServices();
        assertTrue(heardNames().contains("ERROR"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // A failed download for the file that was left leaves no entry in the current map.
        assertFalse(cache.hasItem(missing));
    }

    @Test
    public void theFirstFileChosenKeepsWhatWasCachedBefore() throws Exception
    {
        AudioCacheService cache = start();
        String path = download(cache, song);
        // Choosing the first file keeps the entries cached before any file was chosen.
        cache.changeFile("a.dat");
        runStartedServices();
        assertEquals(path, cache.getPath(song));
    }

    @Test
    public void reportsAnErrorForAMissingFile() throws Exception
    {
        AudioCacheService cache = start();
        String missing = song.replace("song", "missing");
        String path = download(cache, missing);
        assertEquals("ERROR", heardNames().get(heard.size() - 1));
        assertEquals(Status.ERROR, cache.getItem(missing).status);
        // A failed download leaves no file at its path, and the item is marked ERROR.
        assertFalse(new File(path).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void queuesNothingOffline()
    {
        // A null active network means the device is offline; startDownload must then return false,
        // start nothing and show no notification.
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AudioCacheService cache = start(new Intent(app, AudioCacheService.class));
        assertFalse(cache.startDownload(song, false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }
}
