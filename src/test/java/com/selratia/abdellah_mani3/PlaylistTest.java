/*
 * Tests Playlist. It covers expanding track arrays, where one entry is a playlist source, into
 * playable stream entries served by the local StreamServer. It also covers saving to and loading
 * from a JSON file through PlaylistFile, failing on a file that does not parse, and the moves of
 * next and previous under the repeat and shuffle modes. The last test checks index bounds.
 */
package com.selratia.abdellah_mani3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * The expand and load tests expect playlist.folder to be "Audio556419", the part of this id
     * before the slash.
     */
    private static final String ID = "Audio556419/playlist_999355_841869_556419";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds size asset tracks named t0.ogg, t1.ogg and so on, with each file name also used as
     * title and description; plain(3, OFF) yields t0.ogg to t2.ogg. It uses PlaylistExpander, so
     * no Context or resource arrays are needed.
     */
    private static Playlist plain(int size, Playlist.RepeatMode repeatMode)
    {
        String[] files = new String[size], types = new String[size];
        for(int i = 0; i < size; i++)
        {
            files[i] = "t" + i + ".ogg";
            types[i] = "asset";
        }
        Playlist playlist = new Playlist.PlaylistExpander(ID, "n").addTracks(files, files, files, types).build();
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    @Test
    public void expandsThePlaylistSourceIntoTheStreamsItsFileLists() throws IOException
    {
        // The fourth track is expected to resolve to StreamServer's URL and song title, so the
        // server must be running before expansion.
        StreamServer.start();
        String[] types = context.getResources().getStringArray(R.array.Audio556419_track_types);
        assertTrue(Playlist.isExpandable(context, R.array.Audio556419_track_types, R.array.Audio556419_track_files));
        Playlist playlist = new Playlist.PlaylistExpander(ID, "Tones").addTracks(
                context.getResources().getStringArray(R.array.Audio556419_track_files),
                context.getResources().getStringArray(R.array.Audio556419_track_titles),
                context.getResources().getStringArray(R.array.Audio556419_track_descriptions), types).build();
        // The arrays expand to four entries: an asset at 0, a live stream at 2, and at 3 a STREAM
        // whose uri and title come from the server.
        assertEquals(4, playlist.size());
        assertTrue(playlist.getItem(0).isAsset() && playlist.getItem(2).type.isLiveStream());
        AudioItem entry = playlist.getItem(3);
        assertEquals(AudioItem.Type.STREAM, entry.type);
        assertEquals(StreamServer.STREAM_URL, entry.uri);
        assertEquals(StreamServer.SONG_TITLE, entry.title);
        assertEquals("Audio556419", playlist.folder);
    }

    @Test
    public void savedPlaylistLoadsBackWithItsModesAndIndex() throws IOException
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = ID;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist saved = builder.addTracks(context, R.array.Audio556419_track_files, R.array.Audio556419_track_titles,
                R.array.Audio556419_track_descriptions, R.array.Audio556419_track_types).build();
        saved.author = "A";
        saved.setCurrentIndex(2);
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(saved).save(context, "Audio556419_playlist.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "Audio556419_playlist.json");
        Playlist loaded = file.getPlaylist(context);
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        // The loaded playlist must match the saved one in content yet be a distinct object.
        assertTrue(loaded.matches(saved) && !loaded.isSameInstance(saved));
        assertEquals(saved.size(), loaded.size());
        for(int i = 0; i < saved.size(); i++)
            assertTrue(loaded.getItem(i).isSameAs(saved.getItem(i)));
        assertEquals("A", loaded.author);
        assertEquals("Audio556419", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(2, loaded.getCurrentIndex());
        // Whatever was saved, the loaded playlist is expected to start in the Stopped state.
        assertEquals(AudioService.State.Stopped, loaded.playerState);
    }

    @Test
    public void aFileThatDoesNotParseFailsToLoad() throws IOException
    {
        // The file exists but holds an unclosed JSON array, so opening succeeds and parsing fails.
        try(OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE))
        {
            out.write("{\"timestamp\": 1, \"tracks\": [".getBytes());
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        try
        {
            file.load(context, "bad.json");
            // Reached only if load returns normally. fail() throws an AssertionError, which the
            // catch clauses below do not catch.
            fail();
        }
        catch(FileNotFoundException e)
        {
            // A missing file would be a different failure from the parse error this test wants.
            fail();
        }
        catch(IOException e)
        {
            assertTrue(file.hasFailed());
            assertNull(file.getPlaylist(context));
        }
    }

    @Test
    public void shuffleOrderPlaysEachTrackOnce()
    {
        // Starting from index 4 after shuffling, automatic advance runs until next returns false.
        // Each new index must be unseen, and 10 distinct indices mean every track played once
        // before the end, since repeat is OFF.
        Playlist playlist = plain(10, Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(4);
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        while(playlist.next(Playlist.Advance.AUTOMATIC))
            assertTrue(played.add(playlist.getCurrentIndex()));
        assertEquals(10, played.size());
    }

    @Test
    public void repeatModesAtTheEnds()
    {
        // With OFF, next at the last index (2) returns false and keeps the index, and previous at
        // 0 returns false.
        Playlist off = plain(3, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        assertFalse(off.next(Playlist.Advance.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());

        // With ONE_TRACK, an automatic advance replays index 1, while a manual one moves to 2. A
        // manual advance at the last index returns false, so this mode does not wrap.
        Playlist one = plain(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.next(Playlist.Advance.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.Advance.MANUAL));
        assertEquals(2, one.getCurrentIndex());
        assertFalse(one.next(Playlist.Advance.MANUAL));

        // With ALL_TRACKS, next wraps from 2 to 0 and previous wraps from 0 back to 2.
        Playlist all = plain(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.next(Playlist.Advance.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void anIndexOutOfRangeHasNoItem()
    {
        Playlist playlist = plain(2, Playlist.RepeatMode.OFF);
        assertFalse(playlist.isValidIndex(-1) || playlist.isValidIndex(2));
        assertNull(playlist.getItem(2));
        assertNull(playlist.getItem(-1));
        // This playlist had no current index set, so the test expects no current item.
        assertNull(playlist.getCurrentItem());
    }
}
