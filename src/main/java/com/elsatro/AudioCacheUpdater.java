/*
 * Marks one key as downloaded, with its path, in the cache map for a given file name, then writes
 * that map to its file. It uses the map registered with AudioCacheService if there is one, or else
 * loads the file, or else starts an empty map. That way an update lands even when that cache is
 * not loaded. The result is broadcast as SAVED or ERROR with the request's extras.
 */
package com.elsatro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Records a finished download in the cache file it belongs to, which need not be the current one.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // started with startForegroundService
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // An intent with any other action is ignored and sends no broadcast.
        if ("com.elsatro.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            String filename = intent.getStringExtra("com.elsatro.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.elsatro.extra.KEY");
            String action = "com.elsatro.AudioCacheUpdater.broadcast.SAVED";
            try
            {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null)
                {
                    // A map loaded or made here is not registered with AudioCacheService; it is
                    // only saved to the file and then dropped.
                    cache = getFileStreamPath(filename).exists()
                            ? AudioCacheMap.load(this, filename)
                            : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                cache.setCached(key, true);
                cache.setFilePath(key, intent.getStringExtra("com.elsatro.extra.PATH"));
                cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                cache.save(this, filename);
            }
            catch (Exception e)
            {
                action = "com.elsatro.AudioCacheUpdater.broadcast.ERROR";
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
        }
    }
}
