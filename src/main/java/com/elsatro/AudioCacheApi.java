/*
 * Declares the operations a caller can run on the audio cache: start and delete downloads, look up
 * tracked items, their cached flag and their full and partial paths, and set an item's cached
 * flag, progress and status. StatusListener receives a key along with its new CacheStatus.
 */
package com.elsatro;

import android.app.PendingIntent;

/**
 * What a bound caller can ask of AudioCacheService.
 */
public interface AudioCacheApi
{
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    boolean download(String fromUri);
    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean deleteCachedFile(String fileName);
    String getCacheDirectory();
    CacheItem getItem(String fileName);
    boolean isTracked(String fileName);
    boolean isCached(String fileName);
    void setCacheFlag(String fileName, boolean isCached);
    void setProgress(String fileName, int progress);
    void setStatus(String fileName, CacheItem.CacheStatus status);
    void setProgressAndStatus(String fileName, int progress, CacheItem.CacheStatus status);
    String getFilePath(String fileName);
    String getPartialPath(String fileName);
}
