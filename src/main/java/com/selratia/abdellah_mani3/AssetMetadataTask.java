/*
 * Reads the tags of a bundled audio file in the background and returns what readTags builds. Each
 * constructor hands its callback to MetadataTask in one of two slots, with null in the other.
 */
package com.selratia.abdellah_mani3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a bundled file's tags; executed with the file's AssetFileDescriptor, which it closes. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor>
{
    public AssetMetadataTask(Callback callback)
    {
        super(callback, null);
    }

    public AssetMetadataTask(MetadataCallback callback)
    {
        super(null, callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... files)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Only the first descriptor is used. Its offset and length mark where the asset's
            // bytes lie within the descriptor's file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        }
        catch(RuntimeException e)
        {
            // A data source the retriever rejects gives null instead of tags.
            return null;
        }
        finally
        {
            // These steps run on success and failure alike; an IOException from close is only
            // printed.
            try
            {
                retriever.release();
                files[0].close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
