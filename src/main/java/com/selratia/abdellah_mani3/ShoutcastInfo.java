package com.selratia.abdellah_mani3;

/** A stream server's status, the seven values of its Shoutcast v1 status page (/7.html). */
public class ShoutcastInfo
{
    /**
     * Holds zeros and an empty title. Callers compare against it by identity, so a server that
     * reports all zeros still builds a separate object and is not mistaken for "no status".
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while a source feeds the stream, 0 while it is offline. */
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    /** The values in the order of the status page. */
    ShoutcastInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The song playing now; empty when the server names none, never null. */
    public String getSongTitle()
    {
        // Never null because the constructor is given an empty string when there is no title.
        return songTitle;
    }

    /** The shared value for "no server status" (a file, or a stream not asked again); compared by identity. */
    public static ShoutcastInfo empty()
    {
        return EMPTY;
    }
}
