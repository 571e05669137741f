package com.selratia.abdellah_mani3;

/**
 * One entry of an audio cache map: the file the audio was downloaded to, its status, whether the
 * file is kept, and the saved playback position.
 */
public class CacheItem
{
    /**
     * The statuses cover the download, QUEUED to ERROR, and playback, PLAYING to STOPPED.
     */
    public enum Status
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    String fileName = "";
    Status status = Status.NONE;
    boolean keep;
    int progress;

    /** An item that is in no map: no file, status NONE. */
    static CacheItem empty()
    {
        return new CacheItem();
    }
}
