/*
 * Drives Audio556419_PlaylistManager directly through onHandleIntent and onStartCommand, using the
 * action and extra prefixes the screen sends, and checks the status it stores and the broadcasts
 * it sends. expand seeds an empty playlist with the screen's id and runs EXPAND; load runs LOAD
 * with a file name and a maximum age. record gathers each broadcast as its last action segment,
 * plus its STATUS extra when one is present. Both tests expand first, which saves the file that
 * load later reads.
 */
package com.selratia.abdellah_mani3;

import static com.selratia.abdellah_mani3.ScreenTestSupport.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Drives the 556419 manager with the intents Audio556419 sends. */
@RunWith(RobolectricTestRunner.class)
public class Audio556419_PlaylistManagerTest
{
    static final String ACTION = "com.example.audioapp.Audio556419.PlaylistManager.action.";
    /**
     * Unlike the action prefix, the extra prefix carries no screen name.
     */
    static final String EXTRA = "com.example.audioapp.PlaylistManager.extra.";
    static final String FILE = "Audio556419_playlist.json";

    final Context app = RuntimeEnvironment.getApplication();
    final Audio556419_PlaylistManager manager = Robolectric.buildService(Audio556419_PlaylistManager.class).create().get();
    final List<String> broadcasts = new ArrayList<>();

    /** Audio556419.expandPlaylist: an empty playlist with the screen's id, then EXPAND from its arrays. */
    static Playlist expand(Audio556419_PlaylistManager manager) throws Exception
    {
        // The local stream server must be up before EXPAND, because the playlist source entry is
        // replaced by the stream it lists.
        StreamServer.start();
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(manager);
        seed.id = "Audio556419/playlist_999355_841869_556419";
        Audio556419_PlaylistManager.setCurrentPlaylist(seed.build());
        manager.onHandleIntent(PlaylistManagerRun.expandExtras(new Intent(ACTION + "EXPAND", null, manager, Audio556419_PlaylistManager.class), EXTRA, FILE));
        return Audio556419_PlaylistManager.getCurrentPlaylist();
    }

    void record()
    {
        listen("com.example.audioapp.Audio556419.PlaylistManager.broadcast.", intent ->
        {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Everything up to the last dot is dropped, so an action ending in PLAYLIST_NOT_LOADED
            // with STATUS STALE records "PLAYLIST_NOT_LOADED STALE".
            broadcasts.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
        }, PlaylistManagerRun.BROADCASTS);
    }

    PlaylistStatus load(String filename, long maxAge)
    {
        Intent intent = new Intent(ACTION + "LOAD", null, app, Audio556419_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        manager.onHandleIntent(intent);
        // Runs the main looper so broadcasts posted there arrive before the status is read.
        ShadowLooper.idleMainLooper();
        return Audio556419_PlaylistManager.getStatus(manager);
    }

    @Test
    public void expandsTheArraysSavesThePlaylistAndLoadsItFresh() throws Exception
    {
        record();
        Playlist expanded = expand(manager);
        ShadowLooper.idleMainLooper();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertEquals(PlaylistStatus.SAVED, Audio556419_PlaylistManager.getStatus(manager));
        // The two tones, the live stream, and the playlist source replaced by the stream it lists.
        assertEquals(4, expanded.size());
        assertEquals("Live tone", expanded.getItem(2).title);
        assertEquals(StreamServer.STREAM_URL, expanded.getUri(3));
        assertEquals(AudioItem.Type.STREAM, expanded.getItem(3).type);

        // A maximum age of one day, 86,400,000 ms, exceeds the age of the file just saved, so the
        // load is FRESH.
        assertEquals(PlaylistStatus.FRESH, load(FILE, 24 * 60 * 60 * 1000));
        Playlist loaded = Audio556419_PlaylistManager.getCurrentPlaylist();
        // The load builds a new Playlist whose id survives, and whose folder matches the part of
        // the id before the slash.
        assertNotSame(expanded, loaded);
        assertEquals(expanded.id, loaded.id);
        assertEquals("Audio556419", loaded.folder);
        assertEquals(StreamServer.STREAM_URL, loaded.getUri(3));
        assertEquals("PLAYLIST_LOADED", broadcasts.get(2));
    }

    @Test
    public void reportsStaleMissingAndCancelled() throws Exception
    {
        expand(manager);
        record();
        // Sleeping 5 ms makes the file older than the 1 ms maximum age, so the next load reports
        // STALE.
        Thread.sleep(5);
        assertEquals(PlaylistStatus.STALE, load(FILE, 1));
        // A missing file gives NOT_FOUND even though a maximum age of 0 is passed.
        assertEquals(PlaylistStatus.NOT_FOUND, load("missing.json", 0));

        // CANCEL goes through onStartCommand, and the LOAD handled after it reports
        // CANCELLED_LOADING.
        manager.onStartCommand(new Intent(ACTION + "CANCEL", null, app, Audio556419_PlaylistManager.class), 0, 1);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, load(FILE, 0));
        // The cancelled load is broadcast as ERROR, not as PLAYLIST_NOT_LOADED.
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_NOT_LOADED NOT_FOUND, ERROR CANCELLED_LOADING]", broadcasts.toString());
    }
}
