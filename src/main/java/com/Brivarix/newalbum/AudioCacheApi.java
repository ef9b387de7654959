package com.Brivarix.newalbum;

/**
 * The audio cache as its clients see it.
 */
public interface AudioCacheApi
{
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
