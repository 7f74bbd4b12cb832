/*
 * Loads a saved cache file on a worker thread and registers the resulting map with
 * AudioCacheService under the file's name. It then broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.elsatro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME and registers what it holds with AudioCacheService under that name.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.elsatro.extra.FILENAME");
        String action = "com.elsatro.AudioCacheLoader.broadcast.LOADED";
        try
        {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
        }
        catch (FileNotFoundException e)
        {
            // This is caught ahead of the general handler, so a missing file is told apart from a
            // malformed one. Nothing is registered in either case.
            action = "com.elsatro.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (Exception e)
        {
            action = "com.elsatro.AudioCacheLoader.broadcast.ERROR";
        }
        // The reply carries every extra of the request, so a receiver can match it to the FILENAME
        // it asked for.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
