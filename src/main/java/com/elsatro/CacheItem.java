/*
 * Holds the mutable state of one cache entry, changed in place through AudioCacheMap.
 */
package com.elsatro;

/**
 * One tracked file of the audio cache.
 */
public class CacheItem
{
    public enum CacheStatus
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String key;
    public String filePath = "";
    public boolean cached;
    public CacheStatus status = CacheStatus.READY;
    public int progress;

    CacheItem(String key)
    {
        this.key = key;
    }

    /**
     * Stands for an untracked key: empty key and path, not cached.
     */
    static CacheItem empty()
    {
        return new CacheItem("");
    }
}
