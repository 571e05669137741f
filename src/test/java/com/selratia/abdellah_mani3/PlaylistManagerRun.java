package com.selratia.abdellah_mani3;

import static com.selratia.abdellah_mani3.ScreenTestSupport.listen;
import static com.selratia.abdellah_mani3.ScreenTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Starts a playlist manager with the intents a screen sends it (EXPAND with the 556419 track arrays
 * and SAVE_AFTER_EXPANDING, SAVE, LOAD, CANCEL then LOAD) and records, per request, the broadcasts
 * under its prefix with their extras and the status kept in its preferences.
 */
class PlaylistManagerRun
{
    static final String FILE = "manager_playlist.json";
    static final String[] BROADCASTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"};

    final Context app = RuntimeEnvironment.getApplication();
    final List<String> log = new ArrayList<>();
    private final Class<? extends IntentService> type;
    private final String prefix;
    private final String extra;
    private final ServiceController<? extends IntentService> controller;
    /**
     * Incremented on each request, since every startService call gets a new start id.
     */
    private int startId;

    PlaylistManagerRun(Class<? extends IntentService> type, String prefix, String extra)
    {
        this.type = type;
        this.prefix = prefix;
        this.extra = extra;
        controller = Robolectric.buildService(type).create();
        // Each entry is the action without its prefix, followed by the STATUS, FILENAME and
        // PLAYLIST_ID extras. A missing extra shows as "null", as EXPECTED records.
        listen(prefix + "broadcast.", intent -> log.add(intent.getAction().replace(prefix + "broadcast.", "") + " " + intent.getStringExtra(extra + "STATUS")
                + " " + intent.getStringExtra(extra + "FILENAME") + " " + intent.getStringExtra(extra + "PLAYLIST_ID")), BROADCASTS);
    }

    /** EXPAND's extras as the screens send them: the 556419 track arrays, and save the result under the file name. */
    static Intent expandExtras(Intent intent, String extra, String file)
    {
        return intent.putExtra(extra + "FILES_RES_ID", R.array.Audio556419_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio556419_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio556419_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio556419_track_types)
                .putExtra(extra + "FILENAME", file).putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    /** Sends the request as startService would and lets the worker and then the main thread run. */
    void send(String action, Intent intent)
    {
        log.add(action);
        // setAction and setClass replace whatever action and component the caller's intent held.
        start(controller, intent.setAction(prefix + "action." + action).setClass(app, type), ++startId);
        ShadowLooper.idleMainLooper();
        // The preferences file is named by the prefix without its trailing dot, e.g.
        // "com.example.audioapp.Audio556419.PlaylistManager". STATUS is read after every request.
        log.add("status " + app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null));
    }

    /** Expands the seed playlist while the stopped player holds it, and checks that the player is given the expanded one. */
    Playlist expandWhileThePlayerHoldsIt(Playlist playlist, Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent)
    {
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        player.setPlaylist(playlist);
        setCurrent.accept(playlist);
        send("EXPAND", expandExtras(new Intent(), extra, FILE));
        Playlist expanded = getCurrent.get();
        // It must be the same instance, not a copy, or the player would keep playing the seed.
        assertSame(expanded, player.getPlaylist());
        return expanded;
    }

    static Playlist seed() throws Exception
    {
        // The stream server must be running so expansion can fetch the stream list; track 3 then
        // resolves to STREAM_URL.
        StreamServer.start();
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        seed.id = "Tones/playlist";
        return seed.build();
    }

    /**
     * Runs the requests with a seed playlist whose header fields hold their own names, checks that
     * the playlist loaded back from the file is a new one with the four tracks and those fields, and
     * returns the log.
     */
    List<String> run(Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent, String... fields) throws Exception
    {
        Playlist playlist = seed();
        for(String field : fields)
            Playlist.class.getField(field).set(playlist, field);
        Playlist expanded = expandWhileThePlayerHoldsIt(playlist, setCurrent, getCurrent);
        send("SAVE", new Intent().putExtra(extra + "FILENAME", FILE));
        // The file was saved moments ago, so it is younger than the 60000 ms allowed and the
        // status becomes FRESH.
        send("LOAD", new Intent().putExtra(extra + "FILENAME", FILE).putExtra(extra + "MAX_AGE_MILLISECS", 60000L));
        Playlist loaded = getCurrent.get();
        assertNotSame(expanded, loaded);
        assertEquals(StreamServer.STREAM_URL, loaded.getUri(3));
        for(String field : fields)
            assertEquals(field, Playlist.class.getField(field).get(loaded));
        // CANCEL broadcasts nothing and leaves the status FRESH. It is the LOAD that follows that
        // reports ERROR CANCELLED_LOADING.
        send("CANCEL", new Intent());
        send("LOAD", new Intent().putExtra(extra + "FILENAME", FILE));
        return log;
    }

    /** What the 556419 manager does for the same requests. */
    static List<String> of556419() throws Exception
    {
        return new PlaylistManagerRun(Audio556419_PlaylistManager.class, "com.example.audioapp.Audio556419.PlaylistManager.",
                "com.example.audioapp.PlaylistManager.extra.").run(Audio556419_PlaylistManager::setCurrentPlaylist,
                Audio556419_PlaylistManager::getCurrentPlaylist, "author", "imageUrl", "description", "homepage");
    }

    /**
     * EXPAND yields two broadcasts because of SAVE_AFTER_EXPANDING. PLAYLIST_SAVED carries the
     * file name but no id, while PLAYLIST_LOADED carries both.
     */
    static final String EXPECTED = "[EXPAND, PLAYLIST_EXPANDED null null Tones/playlist, PLAYLIST_SAVED null " + FILE + " null, status SAVED, "
            + "SAVE, PLAYLIST_SAVED null " + FILE + " null, status SAVED, "
            + "LOAD, PLAYLIST_LOADED null " + FILE + " Tones/playlist, status FRESH, CANCEL, status FRESH, "
            + "LOAD, ERROR CANCELLED_LOADING " + FILE + " null, status CANCELLED_LOADING]";
}
