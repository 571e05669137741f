package com.selratia.abdellah_mani3;

import android.net.Uri;

import com.selratia.abdellah_mani3.CacheItem.Status;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: for each audio URI, a CacheItem with the file it was downloaded to. The
 * saver, loader and updater services use maps off the main thread, so every member locks the map.
 * A file that an entry no longer points at is deleted and reported to the delete listener.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String key, String path, boolean result);
    }

    /** A shared map that never carries listeners. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Listeners are read once into a local before use, so a change mid-call cannot null them.
     */
    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * The caller must hold the lock; an unknown URI gets a new entry, so every setter adds
     * entries.
     */
    private CacheItem item(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** Whether the map has an entry for the URI. */
    synchronized boolean hasItem(String uri)
    {
        return items.containsKey(uri);
    }

    /** Whether the URI's entry has a file. */
    synchronized boolean contains(String uri)
    {
        CacheItem item = items.get(uri);
        // An entry with an empty file name counts as not contained, though hasItem is true for it.
        return item != null && item.fileName.length() > 0;
    }

    synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        // An unknown URI gets CacheItem.empty() rather than null, and no entry is added.
        return item != null ? item : CacheItem.empty();
    }

    synchronized String getPath(String uri)
    {
        return getItem(uri).fileName;
    }

    synchronized Status getStatus(String uri)
    {
        return getItem(uri).status;
    }

    synchronized void setPath(String uri, String path)
    {
        CacheItem item = item(uri);
        // The old file is deleted before the new path is recorded; an empty or identical old path
        // deletes nothing.
        deleteReplaced(uri, item.fileName, path);
        item.fileName = path;
    }

    void setStatus(String uri, Status status)
    {
        synchronized (this)
        {
            item(uri).status = status;
        }
        // The listener runs outside the lock, so it can call back into the map without holding it.
        StatusListener listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChanged(uri, status);
        }
    }

    synchronized void setKeep(String uri, boolean keep)
    {
        item(uri).keep = keep;
    }

    synchronized void setProgress(String uri, int progress)
    {
        item(uri).progress = progress;
    }

    /** The folder downloads go to: "audio" in the app's files folder. */
    String getDirectory()
    {
        // Needs App.instance, so only valid after the application is created.
        return new File(App.instance.getFilesDir(), "audio").getPath();
    }

    /**
     * A path in getDirectory() that no file has yet, named after the URI's last segment and
     * prefixed with the URI's hash.
     */
    String createTempPath(String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();
        // With a hash of 1a2b and last segment song.mp3, tries 1a2b_song.mp3, then
        // 1a2b-1_song.mp3, 1a2b-2_song.mp3 and so on.
        String prefix = Integer.toHexString(uri.hashCode());
        File file = new File(getDirectory(), prefix + "_" + name);
        for (int i = 1; file.exists(); i++)
        {
            file = new File(getDirectory(), prefix + "-" + i + "_" + name);
        }
        return file.getPath();
    }

    /**
     * Takes in the other map's entries. Where both have the URI, the other's entry wins if it has
     * a file.
     */
    void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> entries;
        // The other map is copied under its own lock, released before this one is taken, so the
        // two locks are never held together.
        synchronized (other)
        {
            entries = new HashMap<>(other.items);
        }
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet())
            {
                CacheItem mine = items.get(entry.getKey());
                // An incoming entry with no file never overwrites an existing one. Entries are
                // shared by reference afterwards, so a change made through either map shows in
                // both.
                if (mine == null || entry.getValue().fileName.length() > 0)
                {
                    if (mine != null)
                    {
                        deleteReplaced(entry.getKey(), mine.fileName, entry.getValue().fileName);
                    }
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Called with the lock held, so the delete listener, unlike the status listener, runs under
     * the lock; result is false when the delete fails.
     */
    private void deleteReplaced(String uri, String oldPath, String newPath)
    {
        File old = new File(oldPath);
        if (oldPath.length() > 0 && !oldPath.equals(newPath) && old.exists())
        {
            boolean result = old.delete();
            DeleteListener listener = deleteListener;
            if (listener != null)
            {
                listener.onDeleted(uri, oldPath, result);
            }
        }
    }

    /** Writes the entries: their count, then each URI with its file, status, keep flag and position. */
    synchronized void save(File file) throws IOException
    {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file))))
        {
            // load reads these fields back in this exact order; the two must change together.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                // writeUTF throws UTFDataFormatException, an IOException, for strings over 65,535
                // encoded bytes.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                // Status is stored by name, so renaming a Status constant makes older files fail
                // to load.
                out.writeUTF(item.status.name());
                out.writeBoolean(item.keep);
                out.writeInt(item.progress);
            }
        }
    }

    /** Reads a map written by save; it has no listeners. An unknown status throws IllegalArgumentException. */
    static AudioCacheMap load(File file) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
        {
            // A count of 0 or less gives an empty map, a truncated file throws EOFException, and a
            // repeated URI keeps its last entry.
            for (int count = in.readInt(); count > 0; count--)
            {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.status = Status.valueOf(in.readUTF());
                item.keep = in.readBoolean();
                item.progress = in.readInt();
                map.items.put(uri, item);
            }
        }
        return map;
    }
}
