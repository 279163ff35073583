package com.mibeno.inc.burung.puyuh.fighter;

import java.io.File;

/**
 * One entry of the audio cache, keyed by the track's URI: its state, whether its file is in the
 * cache, that file's path and name, and the resume position in milliseconds.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public volatile CacheState state = CacheState.NONE;
    public volatile boolean downloaded;
    public volatile String fileName = "";
    volatile String path = "";
    volatile int progress;

    /**
     * A fresh entry has state NONE, is not downloaded, has an empty path and name, and has
     * progress 0.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    void setPath(String path)
    {
        this.path = path;
        // fileName always follows path: "/a/b/x.mp3" gives "x.mp3".
        fileName = new File(path).getName();
    }
}
