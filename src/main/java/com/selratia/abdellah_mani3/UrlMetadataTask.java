/*
 * Reads tags from a URL on the task's background thread: doInBackground points a
 * MediaMetadataRetriever at the first URL, passes it to readTags and releases it on every path.
 * Each constructor sets one callback kind and passes null for the other.
 */
package com.selratia.abdellah_mani3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a file at a URL over HTTP; executed with the URL. */
public class UrlMetadataTask extends MetadataTask<String>
{
    public UrlMetadataTask(Callback callback)
    {
        super(callback, null);
    }

    public UrlMetadataTask(MetadataCallback callback)
    {
        super(null, callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The empty header map selects the HTTP overload of setDataSource.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch(RuntimeException e)
        {
            // An unreachable URL or unreadable file ends the task with null.
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
