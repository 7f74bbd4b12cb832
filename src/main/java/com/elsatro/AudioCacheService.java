/*
 * Keeps an in-memory map of cached audio downloads tied to a named cache file, and runs separate
 * worker services that download audio files and save, load or update cache files. Requests arrive
 * as start intents in onStartCommand or as direct calls through the local binder. The service
 * starts the right worker, records what is in flight (pendingSaveFile, pendingLoadFile,
 * pendingDownloads, activeDownloads), and four inner receivers handle the workers' result
 * broadcasts, update the map and re-announce results as local AudioCache broadcasts. A static
 * registry maps cache file names to maps so the map for a name can be looked up. While downloads
 * run the service stays in the foreground; when the last one ends, the map is saved if it changed
 * and the notification is removed.
 */
package com.elsatro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns one current AudioCacheMap in the field cache, bound to currentFile. The public accessors
 * further down delegate to that map and return empty or false values when it is null, which is the
 * case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Name of the cache file the current map belongs to. SAVE_CACHE and LOAD_CACHE fall back to it
     * when no filename is given, and the downloader receiver compares it with each broadcast's
     * AUDIO_CACHE_FILENAME to decide whether the download belongs to this map.
     */
    String currentFile = "";
    /**
     * Name of the save currently in flight. startSaver drops a new request for the same name while
     * it is set, and only saver broadcasts whose filename equals it are acted on. It is cleared to
     * "" on SAVED, CANCELLED or ERROR.
     */
    private String pendingSaveFile;
    /**
     * Name of the load currently in flight. startLoader drops a repeat request for the same name,
     * and the loader receiver clears it on a plain LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for
     * that name.
     */
    private String pendingLoadFile;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification. It goes up in
     * startDownloadForeground and on DOWNLOADING for a URI not yet pending. It goes down when a
     * download ends. It is clamped at 0, and reaching 0 triggers saveCurrentCache and
     * stopForeground.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional outside listener that statusChangeListener forwards every status change to, after
     * the local broadcast. When it is null, nothing is forwarded.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * lastChangeTime and lastSaveTime are wall-clock milliseconds compared by hasUnsavedChanges.
     * For example, a change at 1000 with a save confirmed at 1500 gives false; a later change at
     * 1600 gives true again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * A load waiting for the current save to end. When it is non-empty, the saver receiver starts
     * it after SAVED, CANCELLED or ERROR of the pending save, then resets it to "".
     */
    private String queuedLoadFile = "";
    /**
     * Source URIs with a download this service started or saw start. It is created lazily and set
     * back to null when emptied, so null means no pending downloads.
     */
    private Set<String> pendingDownloads;


    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before any receiver is registered below and before any broadcast method
        // runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // notificationChannelId = "audio_cache"
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // Notification channels exist only from Android O on. The id "audio_cache" must match
            // the one used in getNotificationBuilder. Low importance, hidden on the lock screen,
            // with no badge, lights or vibration, because the notification only shows download
            // progress.
            NotificationChannel chan = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // The field initializer normally built a map already; it is replaced only when it is null
        // or the shared EMPTY instance.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
        {
            this.cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // The field initializer cannot attach this listener because statusChangeListener is
        // declared after cache. Without this line, status changes would neither stamp
        // lastChangeTime nor be broadcast.
        this.cache.statusListener = statusChangeListener;

        // Each receiver is registered at most once per instance; onDestroy unregisters it and sets
        // it back to null.
        if (downloaderReceiver == null)
        {
            // One receiver handles all five downloader results: DOWNLOADED, DOWNLOADING, PROGRESS,
            // CANCELLED and ERROR.
            IntentFilter downloadedFilter = new IntentFilter("com.elsatro.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.elsatro.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.elsatro.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("com.elsatro.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.elsatro.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloadedFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter savedFilter = new IntentFilter("com.elsatro.AudioCacheSaver.broadcast.SAVED");
            savedFilter.addAction("com.elsatro.AudioCacheSaver.broadcast.CANCELLED");
            savedFilter.addAction("com.elsatro.AudioCacheSaver.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, savedFilter);
            // Start with no save in flight, so the first saveFile for any name proceeds.
            pendingSaveFile = "";
        }

        if (loaderReceiver == null)
        {
            IntentFilter loadedFilter = new IntentFilter("com.elsatro.AudioCacheLoader.broadcast.LOADED");
            loadedFilter.addAction("com.elsatro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedFilter.addAction("com.elsatro.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("com.elsatro.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loadedFilter);
            // Start with no load in flight, so the first startLoader for any name proceeds.
            pendingLoadFile = "";
        }

        if (updaterReceiver == null)
        {
            IntentFilter setFilter = new IntentFilter("com.elsatro.AudioCacheUpdater.broadcast.SAVED");
            setFilter.addAction("com.elsatro.AudioCacheUpdater.broadcast.CANCELLED");
            setFilter.addAction("com.elsatro.AudioCacheUpdater.broadcast.ERROR");
            setFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, setFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Requires a non-null intent with a non-null action. Each known action is handled below,
        // and an unknown action falls through to the return without effect.
        String action = intent.getAction();

        // START only brings the service up, which runs onCreate the first time.
        if (action.equals("com.elsatro.AudioCache.action.START"))
        {
            // 'service is starting'
        }
        else if (action.equals("com.elsatro.AudioCache.action.SAVE_CACHE"))
        {
            String file = intent.getStringExtra("com.elsatro.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile. If both are empty, the name
            // stays empty and startSaver does nothing.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
            {
                file = currentFile;
            }

            // Without ONLY_IF_CHANGED the save always runs, subject to startSaver's checks. With
            // it, the save runs only if a status change or load came after the last confirmed
            // save.
            if (!intent.getBooleanExtra("com.elsatro.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
            {
                saveFile(file);
            }
        }
        else if (action.equals("com.elsatro.AudioCache.action.LOAD_CACHE"))
        {
            String file = intent.getStringExtra("com.elsatro.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
            {
                file = currentFile;
            }

            // A load for a name that is already loading is dropped inside startLoader.
            startLoader(file);
        }
        else if (action.equals("com.elsatro.AudioCache.action.SET_ITEM"))
        {
            String fromUri = intent.getStringExtra("com.elsatro.extra.FROM_URI");
            // STATUS must be the name of a CacheStatus constant. Enum.valueOf throws
            // IllegalArgumentException for an unknown name and NullPointerException when the extra
            // is missing.
            setStatus(fromUri, CacheItem.CacheStatus.valueOf(intent.getStringExtra("com.elsatro.extra.STATUS")));
        }
        else if (action.equals("com.elsatro.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.elsatro.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.elsatro.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elsatro.extra.AUTOPLAY", false);
            // The autoplay PendingIntent is optional. It travels with the download request and is
            // sent by the downloader receiver when the file arrives.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elsatro.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.elsatro.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.elsatro.extra.FROM_URI");

            deleteCachedFile(fromUri);
        }

        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed, so requests not yet handled are lost.
        return START_NOT_STICKY;
    }


    /**
     * Called once per started download and paired with one decrement in a receiver. Each call
     * reuses the same notification id, so it updates the single foreground notification instead of
     * adding one.
     */
    private void startDownloadForeground(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Used when the last download ends and in onDestroy. If nothing changed since the last
     * confirmed save, no saver is started.
     */
    private void saveCurrentCache()
    {
        if (hasUnsavedChanges())
        {
            startSaver(currentFile, cache);
        }
    }

    final void saveFile(String fileName)
    {
        startSaver(fileName, cache);
    }

    /**
     * Four guards apply: the name must be non-empty, a map must exist, and no save of the same
     * name may be in flight. The map is registered under the name first, so getCache(fileName)
     * returns it once the saver runs. ContextCompat uses startForegroundService on O and later and
     * startService before that.
     */
    private void startSaver(String fileName, AudioCacheMap cache)
    {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(pendingSaveFile))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            intent.putExtra("com.elsatro.extra.FILENAME", fileName);
            // A request for a different name while a save runs replaces this marker. Only the
            // newest save's result broadcasts are then matched by the saver receiver.
            pendingSaveFile = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Unlike the saver, the loader is started with plain startService.
     */
    final void startLoader(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(pendingLoadFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.elsatro.extra.FILENAME", fileName);
            pendingLoadFile = fileName;
            startService(intent);

            // Clearing the queued name here keeps the saver receiver from starting the same load a
            // second time.
            if (fileName.equals(queuedLoadFile))
            {
                queuedLoadFile = "";
            }
        }
    }

    /**
     * Static, so it is shared by all instances and outlives onDestroy for as long as the process
     * lives. It is created lazily. ConcurrentHashMap rejects null keys and values, which is why
     * registerCache removes the entry on a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map unregisters the name. A null or empty name is ignored, so it never creates or
     * touches the registry.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cache != null) cacheMaps.put(filename, cache);
            else cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, an unregistered name, or when nothing was ever registered.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename != null && filename.length() > 0  && cacheMaps != null)
        {
            return cacheMaps.get(filename);
        }
        else return null;
    }

    /**
     * With no map registered for file, a new empty map becomes current, is registered, and a load
     * is started; the previous map is dropped whatever keepOldContent says. With a registered map,
     * its listeners are pointed at this service and, if keepOldContent is set and it differs from
     * the current map, the current content is merged into it before it becomes current.
     */
    final void setCurrentFile(String file, boolean keepOldContent)
    {
        AudioCacheMap c = getCache(file);
        if (c == null)
        {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = statusChangeListener;
            registerCache(file, cache);
            startLoader(file);
        }
        else
        {
            c.deleteListener = deleteListener;
            c.statusListener = statusChangeListener;
            if (keepOldContent && cache != null && c != cache)
            {
                c.merge(cache);
            }
            cache = c;
        }
        currentFile = file;
    }

    /**
     * The same capacity is passed to every AudioCacheMap created here.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save counts as saved.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * ArraySet ignores duplicates, so adding an already pending URI changes nothing.
     */
    private void addPendingDownload(String filename)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(filename);
    }

    /**
     * Null-safe on both the set and the argument. Receivers call this before removing the URI,
     * because afterwards it would return false.
     */
    final boolean isPendingDownload(String filename)
    {
        return  (pendingDownloads != null && filename != null && pendingDownloads.contains(filename));
    }


    /**
     * Downloads with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String fromUri)
    {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * The builder is created once and reused. PROGRESS updates change its text and bar in place,
     * which is why startDownload resets the text before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true in three cases: the URI is already pending, a cached copy exists on disk, or a
     * download was started. Returns false when there is no map, the URI is null or empty, or
     * storage is not writable. Only the third case adds to activeDownloads and promotes the
     * service to the foreground.
     */
    public final boolean startDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // already queued: do not queue the file again
        if (isPendingDownload(fromUri))
        {
            return true;
        }

        // Built before the checks, so the notification text is reset even when no download
        // follows.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            // The cached flag alone is not enough; the file must still exist on disk. A flagged
            // but missing file falls through and is downloaded again.
            if (!overwrite && cache.isCached(fromUri))
            {
                final String toPath = cache.getFilePath(fromUri);
                if (new File(toPath).exists())
                {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);

                    // No download is started in this case. Listeners learn the existing path from
                    // ALREADY_IN_CACHE instead of DOWNLOADED.
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }

            if (StorageCheck.isWritable())
            {
                // Going through the map's status setter reaches statusChangeListener, which stamps
                // lastChangeTime and broadcasts STATUS_CHANGE.
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                // ensure the directory exists
                File dir = new File(cache.getDirectory());
                // The result of mkdirs is not checked; it returns false for a directory that
                // already exists, which is the usual case.
                dir.mkdirs();
                String toPath = cache.createFilePath(fromUri);
                // The path is stored in the map before the downloader starts, so TO_PATH is read
                // back from the map itself.
                cache.setFilePath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.elsatro.extra.FROM_URI", fromUri);
                intent.putExtra("com.elsatro.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.elsatro.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.elsatro.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file it belongs to. The receivers compare this
                // tag with currentFile, and if they differ, send the result to AudioCacheUpdater.
                intent.putExtra("com.elsatro.extra.AUDIO_CACHE_FILENAME", currentFile);

                intent.putExtra("com.elsatro.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                {
                    intent.putExtra("com.elsatro.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only bypasses the cached-copy check above; the downloader
                // always receives false here.
                intent.putExtra("com.elsatro.extra.OVERWRITE", false);
                ArrayList<String> unaccList = new ArrayList<>();
                unaccList.add("text/html");
                // MIME types the downloader is told not to accept; here the list contains only
                // text/html.
                intent.putStringArrayListExtra("com.elsatro.extra.UNACCEPTABLE_MIME_TYPES", unaccList);

                // The count and the foreground state are raised before the downloader is started.
                startDownloadForeground(notification);
                startService(intent);

                // Marked pending after startService. When DOWNLOADING arrives, isPendingDownload
                // is already true and the download is not counted twice. A download this service
                // did not start is not pending, so it is counted in the DOWNLOADING branch
                // instead.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }


    /**
     * Returns true whenever the guards pass, before any deletion finishes. The outcome arrives
     * later as a DELETED or ERROR broadcast. If the stored path is null or empty, nothing changes
     * and the result is still true.
     */
    public final boolean deleteCachedFile(final String fileName)
    {
        if (cache != null
            && fileName != null
            && fileName.length() > 0
            && StorageCheck.isWritable()
            && cache.isCached(fileName))
        {
            final String path = cache.getFilePath(fileName);
            if (path != null && path.length() > 0)
            {
                if (new File(path).exists())
                {
                    // The callback updates the map only on success. On failure the item keeps its
                    // cached flag and an ERROR broadcast names the path.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public final void onDeleteFinished(boolean success)
                        {
                            if (success)
                            {
                                cache.setCached(fileName, false);
                                cache.setStatus(fileName, CacheItem.CacheStatus.READY);

                                broadcastDeleted(fileName, path);
                            }
                            else
                            {
                                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else
                {
                    // The file is already gone, so the flag and status are reset directly and no
                    // DELETED broadcast is sent.
                    cache.setCached(fileName, false);
                    cache.setStatus(fileName, CacheItem.CacheStatus.READY);
                }
            }

            return true;
        }
        else { return false; }
    }

    /**
     * The accessors from here to getPartialPath delegate to the current map. When there is no map,
     * they fall back to "", CacheItem.empty() or false, and the setters do nothing.
     */
    public final String getCacheDirectory()
    {
        if (cache != null)
        {
            return cache.getDirectory();
        }
        else return "";
    }

    public final CacheItem getItem(String fileName)
    {
        CacheItem item;
        if (cache != null)
        {
            item = cache.getItem(fileName);
        }
        else item = CacheItem.empty();
        return item;
    }

    public final boolean isTracked(String fileName)
    {
        boolean tracked = false;
        if (cache != null)
        {
            tracked = cache.isTracked(fileName);
        }
        return tracked;
    }

    public final boolean isCached(String fileName)
    {
        boolean cached = false;
        if (cache != null)
        {
            cached = cache.isCached(fileName);
        }
        return cached;
    }

    public final void setCacheFlag(String fileName, boolean isCached)
    {
        if (cache != null)
        {
            cache.setCached(fileName, isCached);
        }
    }
    public final void setProgress(String fileName, int progress)
    {
        if (cache != null)
        {
            cache.setProgress( fileName, progress);
        }
    }
    public final void setStatus(String fileName, CacheItem.CacheStatus status)
    {
        if (cache != null)
        {
            cache.setStatus( fileName, status);
        }
    }
    public final void setProgressAndStatus(String fileName, int progress, CacheItem.CacheStatus status)
    {
        if (cache != null)
        {
            cache.setProgressAndStatus( fileName, progress, status);
        }
    }
    public final String getFilePath(String fileName)
    {
        if (cache != null)
        {
            return cache.getFilePath(fileName);
        }
        else return "";
    }
    public final String getPartialPath(String fileName)
    {
        if (cache != null)
        {
            return cache.getPartialPath(fileName);
        }
        else return "";
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // A new binder on each bind gives in-process callers direct access to this instance and
        // its AudioCacheApi methods.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no worker result can reach this instance while it
        // shuts down.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFile = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save is started after the receivers are gone, so its SAVED broadcast updates nothing
        // here. The map stays registered in the static registry under currentFile, so getCache
        // still finds it after cache is set to null below.
        saveCurrentCache();

        // Detaching the listeners stops the map, which the registry may still hold, from calling
        // back into this destroyed instance.
        if (cache != null)
        {
            cache.statusListener = null;
        }
        if (cache != null)
        {
            cache.deleteListener = null;
        }
        // From here on, the accessors return their empty defaults.
        cache = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }


    /**
     * Handles the downloader's results for the current map. A broadcast is acted on when it is
     * tagged with currentFile or when its URI is tracked in the current map. Downloads tagged with
     * another cache file are also passed to AudioCacheUpdater when they finish.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.elsatro.extra.AUDIO_CACHE_FILENAME");
            // False when the tag is missing, so an untagged download is handled only if the
            // current map tracks its URI.
            boolean isCurrentCacheFile = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

            if ("com.elsatro.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.elsatro.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCacheFile || cache.isTracked(fromUri)))
                {
                    String toPath = intent.getStringExtra("com.elsatro.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // Counts downloads this service did not start itself; ones started through
                    // startDownload are already pending and were counted there.
                    if (!isPendingDownload(fromUri)) activeDownloads++;
                    addPendingDownload(fromUri);
                    broadcastStarted(fromUri, toPath);
                }
            }
            // This test is not chained with else to the one above, but the actions differ, so at
            // most one branch runs.
            if ("com.elsatro.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.elsatro.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentCacheFile || cache.isTracked(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.elsatro.extra.TO_PATH");

                        // The cached flag is set before the status, so the status change seen by
                        // listeners already finds the item cached.
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.elsatro.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elsatro.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                // A cancelled autoplay intent is skipped silently; the download
                                // still counts as finished.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the URI leaves the set, since the removal below would make
                        // isPendingDownload false. For example, with pending {A} and
                        // activeDownloads 1, DOWNLOADED for A empties the set to null, drops the
                        // count to 0, saves if changed and removes the notification.
                        boolean isPendingDownload = isCurrentCacheFile || isPendingDownload(fromUri);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (isPendingDownload)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);// remove background notification
                            }
                        }
                    }
                    // Applies to any download tagged with another cache file, including one whose
                    // URI the current map also tracks. For these, the updater records the result
                    // in the file named by the tag.
                    if (!isCurrentCacheFile)
                    {
                        // let AudioCacheUpdater record the download in the cache file it belongs to
                        String toPath = intent.getStringExtra("com.elsatro.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                            && fromUri != null && !fromUri.isEmpty()
                            && toPath != null && !toPath.isEmpty()
                            )
                        {
                            Intent updaterIntent = new Intent("com.elsatro.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // Copies every downloader extra, then sets the cache name and adds
                                // KEY and PATH, which the updater receiver reads back from its
                                // SAVED broadcast.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.elsatro.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.elsatro.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.elsatro.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.elsatro.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.elsatro.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCacheFile || cache.isTracked(fromUri)))
                {
                    // Both counts default to 0 when the downloader omits them.
                    long progressBytes = intent.getLongExtra("com.elsatro.extra.PROGRESS_BYTES", 0l);
                    long totalBytes = intent.getLongExtra("com.elsatro.extra.TOTAL_BYTES", 0l);

                    String toPath = intent.getStringExtra("com.elsatro.extra.TO_PATH");
                    String fileName = "";
                    if (toPath != null)
                    {
                        // Falls back to a backslash separator. For example,
                        // "/data/cache/track.mp3" gives "track.mp3", and a path with no separator
                        // is used whole.
                        int lastSlash = toPath.lastIndexOf('/');
                        if (lastSlash < 0) lastSlash = toPath.lastIndexOf('\\');
                        if (lastSlash >= 0) fileName = toPath.substring(lastSlash + 1);
                        else fileName = toPath;
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Reuses the foreground notification id, so the progress replaces the existing
                    // notification instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.elsatro.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.elsatro.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrentCacheFile || cache.isTracked(fromUri)))
                {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                    // Only downloads that were counted are released here, so the count cannot be
                    // lowered twice for one URI through this path.
                    if (isCurrentCacheFile || isPendingDownload(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.elsatro.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.elsatro.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrentCacheFile || cache.isTracked(fromUri)))
                {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                    String errorMessage = intent.getStringExtra("com.elsatro.extra.ERROR_MESSAGE");
                    // Uses the downloader's message when it has one, otherwise a bare ERROR
                    // broadcast with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        broadcastErrorMessage(errorMessage);
                    }
                    else
                    {
                        broadcastError();
                    }

                    if (isCurrentCacheFile || isPendingDownload(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Only the result for pendingSaveFile counts; a result for an older save that was replaced is
     * ignored. Every matched result ends the save and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.elsatro.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.elsatro.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile))
                {
                    // Only a successful save moves lastSaveTime. After CANCELLED or ERROR,
                    // hasUnsavedChanges stays true, so the next conditional save tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    pendingSaveFile = "";

                    if (queuedLoadFile != null && queuedLoadFile.length() > 0)
                    {
                        // Loading waits until the save ends, so a load does not replace the map
                        // while it is being written. The reset after startLoader also covers the
                        // case where startLoader skipped the name because it was already loading.
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
            else if ("com.elsatro.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.elsatro.extra.FILENAME");

                if (filename != null && filename.equals(pendingSaveFile))
                {
                    broadcastCancelled(filename);

                    pendingSaveFile = "";

                    if (queuedLoadFile != null && queuedLoadFile.length() > 0)
                    {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
            else if ("com.elsatro.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.elsatro.extra.FILENAME");

                if (filename != null && filename.equals(pendingSaveFile))
                {
                    broadcastError();

                    pendingSaveFile = "";

                    if (queuedLoadFile != null && queuedLoadFile.length() > 0)
                    {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A load marked MERGE_AND_DELETE brings in another cache file's map,
     * merges the current content into it, makes it current and deletes the source file. A plain
     * load is accepted only for currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.elsatro.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.elsatro.extra.FILENAME");

                if (filename != null && filename.length() > 0)
                {
                    boolean success = false;
                    boolean mergeAndDelete = intent.getBooleanExtra("com.elsatro.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        // The inner length check always passes here because the outer test already
                        // required a non-empty name.
                        if (filename.length() > 0 && !filename.equals(currentFile))
                        {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null)
                            {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusChangeListener;
                                // The current content is merged into the loaded map, which then
                                // replaces it, so entries from both files survive in the current
                                // map.
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null)
                                {
                                    cache.merge(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = cache;

                                // Registered under currentFile, not under the merged file's name,
                                // so the next save of currentFile writes the merged content.
                                registerCache(currentFile, AudioCacheService.this.cache);

                                // delete old content
                                {
                                    // file in the app's private files directory
                                    File file = getFileStreamPath(filename);

                                    final String path = file.getAbsolutePath();
                                    if (file.exists())
                                    {
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                        {
                                            @Override
                                            public final void onDeleteFinished(boolean success)
                                            {
                                                if (!success)
                                                {
                                                    // A failed delete is only logged, and only in debug
                                                    // builds; the merge still counts as successful.
                                                    if (BuildConfig.DEBUG)
                                                    {
                                                        Log.e(Context.AUDIO_SERVICE, this.toString() + ": " + getString(R.string.unable_to_delete_file, path));
                                                    }
                                                }
                                            }
                                        }).execute(path);
                                    }
                                }
                                // Records that the merged file is gone, and drops its registry
                                // entry so getCache no longer returns the now-current map under
                                // the old name.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) cacheMaps.remove(filename);

                                success = true;
                            }
                        }
                    }
                    else
                    {
                        if (filename.equals(currentFile))
                        {
                            // If no map is registered for the name, setCurrentFile starts a new
                            // load. That load is dropped because pendingLoadFile still holds this
                            // name until it is cleared below.
                            setCurrentFile(filename, true);// sets 'cache'

                            if (filename.equals(queuedLoadFile))
                            {
                                queuedLoadFile = "";
                            }
                           success = true;
                        }
                    }

                    if (success)
                    {
                        // Stamping a change makes the loaded or merged content count as unsaved,
                        // so the next conditional save writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Only a plain load clears pendingLoadFile; a merge load leaves it as it
                        // is. A plain LOADED for a name other than currentFile is ignored, with no
                        // broadcast.
                        if (!mergeAndDelete) pendingLoadFile = "";
                    }
                }
            }
            else if ("com.elsatro.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.elsatro.extra.FILENAME");

                if (filename != null && filename.equals(pendingLoadFile))
                {
                    broadcastCancelled(filename);

                    pendingLoadFile = "";
                }
            }
            else if ("com.elsatro.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.elsatro.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.elsatro.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    // For a merge, a missing file is only recorded in preferences. No error is
                    // broadcast and pendingLoadFile is untouched.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(pendingLoadFile))
                {
                    broadcastError();

                    pendingLoadFile = "";
                }
            }
            else if ("com.elsatro.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.elsatro.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.elsatro.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    // errors of merged files are ignored
                }
                else if (filename != null && filename.equals(pendingLoadFile))
                {
                    broadcastError();

                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records a download into a cache file other
     * than the current one. Each result releases the download's pending entry and count if it was
     * counted. Only SAVED also re-broadcasts DOWNLOADED and may send the autoplay intent.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.elsatro.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.elsatro.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.elsatro.extra.PATH");

                    // The AUTOPLAY extras arrive here because the downloader receiver copied all
                    // of the download's extras into the updater intent.
                    if (intent.getBooleanExtra("com.elsatro.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.elsatro.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // An uncounted key still gets its DOWNLOADED broadcast in the else branch, but
                    // the count and notification are left alone.
                    if (isPendingDownload(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);// remove background notification
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.elsatro.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.elsatro.extra.KEY");
                // CANCELLED and ERROR only release a counted download; no broadcast is sent for
                // them.
                if (key != null && key.length() > 0 && isPendingDownload(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);// remove background notification
                    }
                }
            }
            else if ("com.elsatro.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.elsatro.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);// remove background notification
                    }
                }
            }
        }
    }

    /**
     * Declared before cache, because Java runs field initializers in text order. If cache came
     * first, its initializer would pass a null delete listener. Turns each deletion reported by
     * the map into a DELETED broadcast, or into an ERROR broadcast naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted)
        {
            if (deleted)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Initial map with no status listener, since statusChangeListener is initialized after it.
     * onCreate attaches the listener. setCurrentFile and merge loads replace the map, and
     * onDestroy sets it to null.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Every status change goes through here. It stamps lastChangeTime, which makes
     * hasUnsavedChanges true, broadcasts STATUS_CHANGE, and forwards the change to the outside
     * statusListener if one is set.
     */
    private StatusListener statusChangeListener = new StatusListener()
    {
        @Override
        public final void onStatusChanged(final String filePath, final CacheItem.CacheStatus status)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(filePath, status);
            if (statusListener != null)
            {
                statusListener.onStatusChanged(filePath, status);
            }
        }
    };



    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }


    /**
     * The broadcast helpers below all use LocalBroadcastManager, so only receivers in this process
     * see them. Each adds CATEGORY_DEFAULT, so filters that require that category still match.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.elsatro.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elsatro.extra.FROM_URI", fromUri);
        intent.putExtra("com.elsatro.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent instead of DOWNLOADED when startDownload finds the file already on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.elsatro.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elsatro.extra.FROM_URI", fromUri);
        intent.putExtra("com.elsatro.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.elsatro.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elsatro.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.elsatro.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elsatro.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastStarted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.elsatro.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elsatro.extra.FROM_URI", fromUri);
        intent.putExtra("com.elsatro.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.elsatro.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elsatro.extra.FROM_URI", fromUri);
        intent.putExtra("com.elsatro.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The three error helpers share the ERROR action. Receivers tell them apart by extras: this
     * one has an empty FILE and no message, the next has a message only, and the third has both.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.elsatro.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elsatro.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastErrorMessage(String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.elsatro.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elsatro.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String fromUri, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.elsatro.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elsatro.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.elsatro.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The parameter holds a cache file name, sent under FILENAME like the loaded and cancelled
     * broadcasts.
     */
    void broadcastSaved(String fromUri)
    {
        Intent intent = new Intent();
        intent.setAction("com.elsatro.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elsatro.extra.FILENAME", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent by name, so a receiver can turn it back with CacheStatus.valueOf, as
     * SET_ITEM does. A null status would throw here.
     */
    void broadcastStatusChange(String fromUri, CacheItem.CacheStatus status)
    {
        Intent intent = new Intent();
        intent.setAction("com.elsatro.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elsatro.extra.STATUS", status.name());
        intent.putExtra("com.elsatro.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Assigned in onCreate; every receiver registration and broadcast depends on onCreate having
     * run first.
     */
    LocalBroadcastManager broadcastManager;


    /**
     * Static and given its context, so it uses no instance state. It sets the key "notfound_" plus
     * the file name to true in the private preferences named "AudioCacheService". apply() updates
     * the in-memory values at once and writes them to disk in the background. An empty name writes
     * nothing.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

}
