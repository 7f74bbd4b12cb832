/*
 * Writes the cache map that AudioCacheService holds for a file name back to that file, running as
 * a foreground service. It broadcasts SAVED or ERROR with the request's extras.
 */
package com.elsatro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to that file in the app's private files folder.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // started with startForegroundService
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.elsatro.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Starting from ERROR means that both a name with no registered cache and a failed write
        // report ERROR; only a finished save changes it.
        String action = "com.elsatro.AudioCacheSaver.broadcast.ERROR";
        try
        {
            if (cache != null)
            {
                // save holds the map's lock while writing, so changes from other threads wait for
                // the file.
                cache.save(this, filename);
                action = "com.elsatro.AudioCacheSaver.broadcast.SAVED";
            }
        }
        catch (IOException e)
        {
            // broadcast as ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
