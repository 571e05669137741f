package com.selratia.abdellah_mani3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up what the track-info dialog shows for one track, off the main thread, and reports it on
 * the main thread. A cancelled task reports nothing.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, ShoutcastInfo>
{
    /** Hears how a lookup went. */
    public interface Callback
    {
        /** Called when the task is started. */
        default void onStart()
        {
        }

        /** The stream's status, or ShoutcastInfo.empty() for a file that could be read. */
        void onComplete(ShoutcastInfo info);

        /** The lookup failed; a callback that does not handle this gets a null result. */
        default void onFailure(int errorCode)
        {
            onComplete(null);
        }
    }

    private final Callback callback;
    private final MetadataCallback metadataCallback;
    /** The HTTP response code when the server refused the request, else -1. */
    int errorCode = -1;
    String title;
    String album;
    String artist;
    String year;

    MetadataTask(Callback callback, MetadataCallback metadataCallback)
    {
        this.callback = callback;
        this.metadataCallback = metadataCallback;
    }

    @Override
    protected void onPreExecute()
    {
        // callback may be null for file tasks.
        if(callback != null)
            callback.onStart();
    }

    /** A null result is a failure. */
    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        // A task with a MetadataCallback reports only the tags, even when the lookup failed, and
        // never calls callback.
        if(metadataCallback != null)
            metadataCallback.onMetadata(title, album, artist, year);
        else if(info != null)
            callback.onComplete(info);
        else
            callback.onFailure(errorCode);
    }

    /** Keeps the tags of the retriever's data source; a file has no server status, so it gives empty(). */
    ShoutcastInfo readTags(MediaMetadataRetriever retriever)
    {
        // extractMetadata gives null for a tag the source does not have.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return ShoutcastInfo.empty();
    }
}
