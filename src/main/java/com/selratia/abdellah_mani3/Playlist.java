package com.selratia.abdellah_mani3;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of a screen with the current index, the play order and the repeat and shuffle modes.
 * Screens build one from their resource arrays (PlaylistBuilder), playlist managers expand playlist
 * sources into their entries (PlaylistExpander) and keep the result in a JSON file (PlaylistFile).
 */
public class Playlist
{
    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    /** How the playlist came to be; screens build theirs from their resources. */
    public enum LoadMode
    {
        AUTOMATIC
    }

    /** Why next() is called: a track ended by itself, or the user asked for the next one. */
    public enum Advance
    {
        AUTOMATIC, MANUAL
    }

    /** The key of the playlist, "AudioNNNNNN/playlist_..."; playlists with the same id are the same list. */
    public String id;
    public String name;
    public String ownerClassName;
    /** The assets folder of bundled tracks: the part of the id before '/'. */
    public String folder;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;
    public String author;
    public String imageUrl;
    public String description;
    public String homepage;
    public String language;
    public String genre;
    public String category;
    public String album;
    public String year;
    public String version;
    public String musicFolderId;
    public String trackUrlBase;
    public String metadata;
    public String settings;
    public String options;
    public String extras;

    private final List<AudioItem> items;
    /**
     * -1 means no current track; next() from -1 goes to the first track of the play order.
     */
    private int currentIndex = -1;
    /** The play order in shuffle mode (list indices); null until it is first needed. */
    private int[] order;

    private Playlist(String id, List<AudioItem> items)
    {
        this.id = id;
        this.items = items;
        // The folder is the id up to its first '/', e.g. "Audio556419/playlist_x" gives
        // "Audio556419"; an id without a '/', or starting with one, has no folder.
        int slash = id != null ? id.indexOf('/') : -1;
        folder = slash > 0 ? id.substring(0, slash) : null;
    }

    public int size()
    {
        return items.size();
    }

    /** The item at a list index, or null when there is none. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /** The list index of the current track, -1 when there is none. */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // Not checked; an index outside the list leaves no current item.
        currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index)
    {
        return index == currentIndex;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the track after the current one in the play order. ONE_TRACK stays on the current
     * track when it ended by itself (AUTOMATIC); ALL_TRACKS wraps from the last track to the first.
     * Returns false, and keeps the current index, when there is no track to move to.
     */
    public boolean next(Advance advance)
    {
        if(items.isEmpty())
            return false;
        // ONE_TRACK holds the track only on an AUTOMATIC advance; a MANUAL next still moves on.
        if(advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        int[] playOrder = playOrder();
        // A current index that is not in the order, such as -1, gives position -1, so the next
        // track is the first in the order.
        int position = positionOf(playOrder, currentIndex);
        // E.g. with three tracks at position 2 there is no next track; only ALL_TRACKS goes back
        // to playOrder[0].
        if(position + 1 < playOrder.length)
            currentIndex = playOrder[position + 1];
        else if(repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = playOrder[0];
        else
            return false;
        return true;
    }

    /** Moves to the track before the current one in the play order; ALL_TRACKS wraps from the first to the last. */
    public boolean previous()
    {
        if(items.isEmpty())
            return false;
        int[] playOrder = playOrder();
        int position = positionOf(playOrder, currentIndex);
        // From the first position, or with no current track, only ALL_TRACKS moves, to the last
        // track.
        if(position > 0)
            currentIndex = playOrder[position - 1];
        else if(repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = playOrder[playOrder.length - 1];
        else
            return false;
        return true;
    }

    /** Makes a new random play order that starts with the current track, so each track plays once. */
    public void shuffle()
    {
        // An empty playlist gives an empty order.
        List<Integer> indices = new ArrayList<>();
        for(int i = 0; i < items.size(); i++)
            indices.add(i);
        Collections.shuffle(indices);
        if(isValidIndex(currentIndex))
        {
            // Integer.valueOf makes remove() take out that value, not the element at that
            // position.
            indices.remove(Integer.valueOf(currentIndex));
            // With the current track first, every other track follows it once before the order
            // ends.
            indices.add(0, currentIndex);
        }
        order = new int[indices.size()];
        for(int i = 0; i < order.length; i++)
            order[i] = indices.get(i);
    }

    private int[] playOrder()
    {
        if(shuffleMode == ShuffleMode.SEQUENTIAL)
        {
            // A new array on each call; a sequential order is never stored in order.
            int[] sequential = new int[items.size()];
            for(int i = 0; i < sequential.length; i++)
                sequential[i] = i;
            return sequential;
        }
        // An order made for a list of another size is rebuilt; one of the same size is reused, so
        // the shuffle order stays the same from call to call.
        if(order == null || order.length != items.size())
            shuffle();
        return order;
    }

    private static int positionOf(int[] playOrder, int index)
    {
        for(int i = 0; i < playOrder.length; i++)
            if(playOrder[i] == index)
                return i;
        return -1;
    }

    /** Whether the other playlist is the same list: the same id, whatever its items. */
    public boolean matches(Playlist other)
    {
        // Two playlists without an id also match.
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isSameInstance(Playlist other)
    {
        return this == other;
    }

    /** Whether both play in the same order: the same instance, or the same shuffle order. */
    public boolean hasSameOrder(Playlist other)
    {
        // Two null shuffle orders count as the same order.
        return this == other || other != null && shuffleMode == other.shuffleMode
                && (shuffleMode == ShuffleMode.SEQUENTIAL || Arrays.equals(order, other.order));
    }

    public int indexOf(AudioItem item)
    {
        for(int i = 0; i < items.size(); i++)
            if(items.get(i).isSameAs(item))
                return i;
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for(int i = 0; i < items.size(); i++)
            if(TextUtils.equals(items.get(i).uri, uri))
                return i;
        return -1;
    }

    /** Whether the resource track list has a playlist source, which a playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // types must be at least as long as files, and each type must name an AudioItem.Type, or
        // valueOf throws IllegalArgumentException.
        for(int i = 0; i < files.length; i++)
            if(typeOf(types[i]) == AudioItem.Type.PLAYLIST)
                return true;
        return false;
    }

    /** The track type strings are the lower-case names of AudioItem.Type: asset, url, stream, playlist. */
    private static AudioItem.Type typeOf(String type)
    {
        // Locale.ROOT keeps the upper-casing the same whatever the device's language.
        return AudioItem.Type.valueOf(type.toUpperCase(Locale.ROOT));
    }

    /** Builds a screen's playlist from its resource arrays, as it is in the resources. */
    public static class PlaylistBuilder
    {
        public String id;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context)
        {
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The four arrays pair by index, and each must be at least as long as files; playlist
            // sources stay as PLAYLIST items and are not expanded here.
            for(int i = 0; i < files.length; i++)
                items.add(new AudioItem(files[i], titles[i], descriptions[i], typeOf(types[i])));
            return this;
        }

        public Playlist build()
        {
            // The playlist gets its own copy of the list, so later addTracks calls do not change
            // it.
            Playlist playlist = new Playlist(id, new ArrayList<>(items));
            playlist.ownerClassName = ownerClassName;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Builds a playlist on a playlist manager's worker thread, fetching each playlist source (an m3u
     * or pls file at a URL) and adding one stream per entry. cancel() may come from another thread.
     */
    public static class PlaylistExpander
    {
        private enum State
        {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        public String name;
        public String author;
        public String imageUrl;
        public String description;
        public String homepage;
        public String language;
        public String genre;
        public String category;
        public String album;
        public String year;
        public String version;
        public String musicFolderId;
        public String trackUrlBase;
        public String metadata;
        public String settings;
        public String options;
        public String extras;

        private final String id;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;

        /**
         * Matches "FileN=" and "TitleN=" in any case; the number N pairs a title with its file.
         */
        private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(File|Title)(\\d+)=(.*)");

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Runs once; a second call, or a call after cancel(), adds nothing.
            if(state != State.PENDING)
                return this;
            state = State.RUNNING;
            try
            {
                // state is volatile, so a cancel() from another thread stops the loop between
                // tracks.
                for(int i = 0; i < files.length && state == State.RUNNING; i++)
                {
                    AudioItem.Type type = typeOf(types[i]);
                    if(type == AudioItem.Type.PLAYLIST)
                        addEntries(files[i], titles[i], descriptions[i]);
                    else
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
                // A cancel during the last track keeps CANCELLED, so build() returns null.
                if(state == State.RUNNING)
                    state = State.DONE;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                // One source that cannot be read fails the whole playlist.
                if(state == State.RUNNING)
                    state = State.FAILED;
            }
            return this;
        }

        /**
         * Reads a pls file ("[playlist]", then "FileN=url" and "TitleN=title") or an m3u file (one
         * URL a line, "#EXTINF:length,title" before it) and adds its entries as streams, titled as
         * the file says or else as the source.
         */
        private void addEntries(String source, String title, String description) throws IOException
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(source).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // TreeMap keeps the entries in number order, whatever order a pls file lists them in.
            Map<Integer, String> uris = new TreeMap<>();
            Map<Integer, String> titles = new HashMap<>();
            try(BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)))
            {
                boolean pls = false;
                String entryTitle = null;
                String line;
                // A cancel also stops reading the file; the entries read so far are still added,
                // but build() returns null.
                while((line = reader.readLine()) != null && state == State.RUNNING)
                {
                    line = line.trim();
                    Matcher entry = PLS_ENTRY.matcher(line);
                    // Lines before "[playlist]" are read as m3u.
                    if(line.equalsIgnoreCase("[playlist]"))
                        pls = true;
                    else if(pls && entry.matches())
                        (entry.group(1).equalsIgnoreCase("File") ? uris : titles).put(Integer.valueOf(entry.group(2)), entry.group(3).trim());
                    else if(!pls && line.startsWith("#EXTINF:") && line.indexOf(',') > 0)
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    else if(!pls && !line.isEmpty() && !line.startsWith("#"))
                    {
                        // The title goes in first so that both use the same key, uris.size()
                        // before the URI is added: 0, 1, 2 in file order.
                        titles.put(uris.size(), entryTitle);
                        uris.put(uris.size(), line);
                        // An #EXTINF title applies only to the URI right after it.
                        entryTitle = null;
                    }
                }
            }
            finally
            {
                connection.disconnect();
            }
            for(Map.Entry<Integer, String> uri : uris.entrySet())
            {
                // A missing or empty entry title falls back to the source's title.
                String entryTitle = titles.get(uri.getKey());
                items.add(new AudioItem(uri.getValue(), TextUtils.isEmpty(entryTitle) ? title : entryTitle, description, AudioItem.Type.STREAM));
            }
        }

        /** The expanded playlist, or null when expanding failed or was cancelled. */
        public Playlist build()
        {
            // FAILED, CANCELLED and a never-run PENDING state all give null.
            if(state != State.DONE)
                return null;
            Playlist playlist = new Playlist(id, new ArrayList<>(items));
            playlist.name = name;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.homepage = homepage;
            playlist.language = language;
            playlist.genre = genre;
            playlist.category = category;
            playlist.album = album;
            playlist.year = year;
            playlist.version = version;
            playlist.musicFolderId = musicFolderId;
            playlist.trackUrlBase = trackUrlBase;
            playlist.metadata = metadata;
            playlist.settings = settings;
            playlist.options = options;
            playlist.extras = extras;
            return playlist;
        }

        public void cancel()
        {
            state = State.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }
    }

    /**
     * A playlist's JSON file in the app's files folder. load() may be cancelled from another thread
     * by setting state to CANCELLED.
     */
    public static class PlaylistFile
    {
        public enum LoaderState
        {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * volatile, so a CANCELLED set on another thread is seen by load().
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was written, in ms. */
        public long timestamp;

        /** The playlist to save, or the one loaded. */
        private Playlist playlist;

        public PlaylistFile()
        {
        }

        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file, IOException when it does not read or parse. */
        public void load(Context context, String filename) throws IOException
        {
            state = LoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            try(BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)))
            {
                String line;
                while((line = reader.readLine()) != null)
                {
                    // A cancel returns without an exception and leaves the loaded playlist as it
                    // was.
                    if(state == LoaderState.CANCELLED)
                        return;
                    text.append(line).append('\n');
                }
                JSONObject json = new JSONObject(text.toString());
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for(int i = 0; i < tracks.length(); i++)
                {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.optString("id", null), items);
                loaded.name = json.optString("name", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                // The saved folder replaces the one derived from the id.
                loaded.folder = json.optString("folder", null);
                loaded.author = json.optString("author", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.description = json.optString("description", null);
                loaded.homepage = json.optString("homepage", null);
                loaded.language = json.optString("language", null);
                loaded.genre = json.optString("genre", null);
                loaded.category = json.optString("category", null);
                loaded.album = json.optString("album", null);
                loaded.year = json.optString("year", null);
                loaded.version = json.optString("version", null);
                loaded.musicFolderId = json.optString("musicFolderId", null);
                loaded.trackUrlBase = json.optString("trackUrlBase", null);
                loaded.metadata = json.optString("metadata", null);
                loaded.settings = json.optString("settings", null);
                loaded.options = json.optString("options", null);
                loaded.extras = json.optString("extras", null);
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // Not checked against the tracks; an index outside the list gives no current item.
                loaded.currentIndex = json.getInt("currentIndex");
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            }
            catch(IOException | JSONException | IllegalArgumentException e)
            {
                if(state == LoaderState.RUNNING)
                    state = LoaderState.FAILED;
                // Parse errors are wrapped so callers handle one exception type;
                // FileNotFoundException passes through unchanged.
                throw e instanceof IOException ? (IOException)e : new IOException(e);
            }
            // A cancel during parsing leaves CANCELLED, so getPlaylist() gives null even though
            // the file was read.
            if(state == LoaderState.RUNNING)
                state = LoaderState.DONE;
        }

        /** The loaded playlist, or null when nothing was loaded. */
        public Playlist getPlaylist(Context context)
        {
            // After a successful save() this is the saved playlist.
            return state == LoaderState.DONE ? playlist : null;
        }

        /** Writes the playlist with the time of writing as its timestamp. */
        public void save(Context context, String filename) throws IOException
        {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name.
            try(OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                timestamp = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                // Needs a playlist, either given to the constructor or loaded.
                for(AudioItem item : playlist.items)
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                // put() leaves null fields out of the file, and optString(name, null) reads them
                // back as null.
                JSONObject file = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("ownerClassName", playlist.ownerClassName)
                        .put("folder", playlist.folder).put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl).put("description", playlist.description)
                        .put("homepage", playlist.homepage).put("language", playlist.language)
                        .put("genre", playlist.genre).put("category", playlist.category)
                        .put("album", playlist.album).put("year", playlist.year).put("version", playlist.version)
                        .put("musicFolderId", playlist.musicFolderId).put("trackUrlBase", playlist.trackUrlBase)
                        .put("metadata", playlist.metadata).put("settings", playlist.settings)
                        .put("options", playlist.options).put("extras", playlist.extras)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                out.write(file.toString().getBytes(StandardCharsets.UTF_8));
            }
            catch(IOException | JSONException e)
            {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException)e : new IOException(e);
            }
            state = LoaderState.DONE;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }
    }
}
