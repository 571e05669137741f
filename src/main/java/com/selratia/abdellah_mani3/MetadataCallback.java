package com.selratia.abdellah_mani3;

/**
 * Hears the tags that a file task (AssetMetadataTask, UrlMetadataTask) read, on the main thread. It is
 * always called: a file that cannot be read gives four nulls.
 */
public interface MetadataCallback
{
    /**
     * A tag the file lacks comes as null.
     */
    void onMetadata(String title, String album, String artist, String year);
}
