package com.selratia.abdellah_mani3;

/** Told when an entry of an audio cache map takes a new status. */
public interface StatusListener
{
    /**
     * Called with the entry's URI and the status it has just taken.
     */
    void onStatusChanged(String uri, CacheItem.Status status);
}
