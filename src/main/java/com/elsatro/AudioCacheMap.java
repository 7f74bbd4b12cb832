/*
 * Tracks per-key download state in an access-ordered LinkedHashMap. Past its size limit, the map
 * evicts the least recently used item and deletes that item's file if it was marked cached. Writes
 * go through item(), which creates missing items, while reads go through getItem(), which returns
 * an unstored empty item for unknown keys. Most methods lock the map object, and merge also locks
 * the other map. load and save turn the map into tab-separated lines in app-private storage and
 * back.
 */
package com.elsatro;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tracked files by key (the URI they come from), at most 'size' of them: adding one more
 * drops the least recently used item and deletes its cached file.
 * In a cache file each item is one line: key, file path, cached flag and status, split by tabs.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * With a limit of zero, each item put here is evicted at once, so EMPTY holds nothing.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    // a download is written here, beside its file path, until it is complete
    static final String PARTIAL_SUFFIX = ".part";

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener listener)
    {
        deleteListener = listener;
        // The true flag orders entries by access, so get and put move a key to the end and the
        // eldest entry is the least recently used. removeEldestEntry runs after each put and drops
        // at most one entry.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                if (size() <= maxSize)
                {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.cached && item.filePath.length() > 0)
                {
                    File file = new File(item.filePath);
                    // A file that is already gone counts as deleted, so the listener gets false
                    // only when the file still exists after the attempt.
                    boolean deleted = file.delete() || !file.exists();
                    if (deleteListener != null)
                    {
                        deleteListener.onFileDeleted(item.key, item.filePath, deleted);
                    }
                }
                return true;
            }
        };
    }

    static AudioCacheMap load(Context context, String filename) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                // The -1 limit keeps trailing empty fields, so "k\t\tfalse\tREADY" still gives
                // four fields, with an empty path. A shorter line, or an unknown status, throws
                // and ends the load.
                String[] fields = line.split("\t", -1);
                // A repeated key updates the same item and makes it most recent, so the last line
                // for a key wins.
                CacheItem item = map.item(fields[0]);
                item.filePath = fields[1];
                item.cached = Boolean.parseBoolean(fields[2]);
                item.status = CacheItem.CacheStatus.valueOf(fields[3]);
            }
        }
        return map;
    }

    final synchronized void save(Context context, String filename) throws IOException
    {
        // Items are written least recently used first, so load rebuilds the same recency order.
        // MODE_PRIVATE replaces the old file.
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8))
        {
            for (CacheItem item : items.values())
            {
                writer.write(item.key + "\t" + item.filePath + "\t" + item.cached + "\t" + item.status + "\n");
            }
        }
    }

    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    // the other map's items win
    final synchronized void merge(AudioCacheMap other)
    {
        synchronized (other)
        {
            // putAll stores the same CacheItem objects, so later changes through either map show
            // in both. Each new key beyond the limit evicts from this map.
            items.putAll(other.items);
        }
    }

    final synchronized boolean isTracked(String key)
    {
        return items.containsKey(key);
    }

    final synchronized boolean isCached(String key)
    {
        return getItem(key).cached;
    }

    final synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // The empty item is never stored, so reading an unknown key neither tracks it nor evicts
        // anything.
        return item != null ? item : CacheItem.empty();
    }

    final synchronized void setStatus(String key, CacheItem.CacheStatus status)
    {
        item(key).status = status;
        if (statusListener != null)
        {
            statusListener.onStatusChanged(key, status);
        }
    }

    final synchronized void setCached(String key, boolean cached)
    {
        item(key).cached = cached;
    }

    final synchronized void setProgress(String key, int progress)
    {
        item(key).progress = progress;
    }

    final synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status)
    {
        setProgress(key, progress);
        setStatus(key, status);
    }

    final synchronized String getFilePath(String key)
    {
        return getItem(key).filePath;
    }

    final synchronized void setFilePath(String key, String path)
    {
        item(key).filePath = path;
    }

    final String createFilePath(String key)
    {
        return new File(getDirectory(), key.replaceAll("[^\\w.-]", "_")).getPath();
    }

    final String getPartialPath(String key)
    {
        // An untracked key has an empty path, so the result is ".part" alone.
        return getFilePath(key) + PARTIAL_SUFFIX;
    }

    final String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }
}
