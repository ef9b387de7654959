package com.Brivarix.newalbum;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the cached file's name in the cache directory, whether that file
 * is downloaded, the entry's status and the stored play progress.
 */
public class CacheItem implements Serializable
{
    public enum Status
    {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    public boolean downloaded;
    public String filename = "";
    public Status status = Status.NONE;
    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
