/*
 * Runs AudioCacheService under Robolectric and checks what it broadcasts, stores and starts for
 * each command. setUp gives each test a fresh LocalBroadcastManager whose one receiver appends
 * every cache broadcast to heard in arrival order, then creates and starts the service. Tests
 * drive the service through onStartCommand intents or direct calls, then call runUntil, which
 * starts any services the code has queued and idles the main looper until a condition holds or
 * roughly five seconds pass. heard(action) finds the latest broadcast of one action, while
 * cachedFile, saveFile and serve prepare an empty cached file, a saved cache file and a loopback
 * HTTP server.
 */
package com.elsatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The test plays Android's part: it starts the services that the code asks for and runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Serves as a cache key in tests that never fetch anything, so the host need not answer.
     */
    private static final String URI = "http://example.org/audio/song.mp3";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Holds broadcasts in the order the receiver got them, so tests can check counts and
     * positions, as the STATUS_CHANGE test does with indexes 0 and 1.
     */
    private final List<Intent> heard = new ArrayList<>();
    private AudioCacheService service;
    private HttpServer server;

    @Before
    public void setUp() throws Exception
    {
        // a LocalBroadcastManager of this test's own, as each start of the app has
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static singleton makes getInstance build a new manager, so receivers
        // registered by earlier tests, including the service's, no longer hear this test's
        // broadcasts.
        instance.set(null, null);
        // Mounted storage lets downloads and deletes go ahead; the unmounted test flips this to
        // check that both are refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"})
        {
            filter.addAction("com.elsatro.AudioCache.broadcast." + action);
        }
        // An intent's categories must all appear in the filter, so listing CATEGORY_DEFAULT lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                heard.add(intent);
            }
        }, filter);
        // Creating and starting with the START action is the state every test begins from; the
        // channel test checks what this start set up.
        service = Robolectric.buildService(AudioCacheService.class, new Intent("com.elsatro.AudioCache.action.START"))
                .create().startCommand(0, 1).get();
    }

    @After
    public void tearDown()
    {
        if (server != null)
        {
            server.stop(0);
        }
    }

    @Test
    public void startCreatesTheChannelAndBindingGivesTheService()
    {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertEquals("Audio cache", manager.getNotificationChannel("audio_cache").getName().toString());
        // Binding hands back a LocalBinder whose getService is the very service instance, not a
        // copy.
        assertSame(service, ((LocalBinder<?>)service.onBind(new Intent(context, AudioCacheService.class))).getService());
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception
    {
        byte[] song = new byte[100000];
        // A nonzero last byte makes the array comparison fail if the file has the right length but
        // its tail was never written.
        song[99999] = 7;
        String uri = serve("audio/mpeg", song);
        // The AUTOPLAY extras carry this broadcast PendingIntent, which should be sent once the
        // download ends; the test checks that further down.
        PendingIntent play = PendingIntent.getBroadcast(context, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent("com.elsatro.AudioCache.action.DOWNLOAD")
                .putExtra("com.elsatro.extra.FROM_URI", uri)
                .putExtra("com.elsatro.extra.AUTOPLAY", true)
                .putExtra("com.elsatro.extra.AUTOPLAY_INTENT", play), 0, 2);
        // Still in the foreground right after the DOWNLOAD command, because the fetch runs in the
        // background.
        assertFalse(shadowOf(service).isForegroundStopped());

        // a tracked download of another cache file ends while this one runs
        service.setStatus(URI, CacheItem.CacheStatus.QUEUED);
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED"})
        {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.elsatro.FileDownloader.broadcast." + action)
                    .putExtra("com.elsatro.extra.AUDIO_CACHE_FILENAME", "other")
                    .putExtra("com.elsatro.extra.FROM_URI", URI));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // That other download's DOWNLOADING and DOWNLOADED must not take the service out of the
        // foreground while this test's own download still runs.
        assertFalse(shadowOf(service).isForegroundStopped());

        // The other file's download also brings a DOWNLOADED broadcast, so the wait checks
        // FROM_URI rather than the bare arrival of the action.
        runUntil(() -> uri.equals(heard("com.elsatro.AudioCache.broadcast.DOWNLOADED").getStringExtra("com.elsatro.extra.FROM_URI")));
        Intent downloaded = heard("com.elsatro.AudioCache.broadcast.DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra("com.elsatro.extra.FROM_URI"));
        assertEquals(service.getFilePath(uri), downloaded.getStringExtra("com.elsatro.extra.TO_PATH"));
        assertArrayEquals(song, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
        // The first broadcast sent on the context is the autoplay intent, so autoplay fired after
        // the file landed.
        assertEquals("play", shadowOf(context).getBroadcastIntents().get(0).getAction());
        // The foreground ends only after the download has finished.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfARefusedTypeEndsInError() throws Exception
    {
        String uri = serve("text/html", "<html></html>".getBytes());
        // true only means the request was accepted; the refusal of the content type comes later as
        // an ERROR broadcast.
        assertTrue(service.download(uri));

        runUntil(() -> heard("com.elsatro.AudioCache.broadcast.ERROR") != null);
        assertTrue(heard("com.elsatro.AudioCache.broadcast.ERROR").getStringExtra("com.elsatro.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
        // Neither the final file nor the partial file may stay behind after a refused download.
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(new File(service.getPartialPath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfACachedFileDownloadsNothing() throws Exception
    {
        File file = cachedFile(URI);
        // The key is already marked cached with an existing file, so DOWNLOAD should only report
        // it.
        service.onStartCommand(new Intent("com.elsatro.AudioCache.action.DOWNLOAD").putExtra("com.elsatro.extra.FROM_URI", URI), 0, 2);

        runUntil(() -> heard("com.elsatro.AudioCache.broadcast.ALREADY_IN_CACHE") != null);
        assertEquals(file.getPath(), heard("com.elsatro.AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra("com.elsatro.extra.TO_PATH"));
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(URI).status);
        // No downloader service was started and no foreground notification shown for a file
        // already in the cache.
        assertNull(shadowOf(context).peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        File file = cachedFile(URI);
        service.onStartCommand(new Intent("com.elsatro.AudioCache.action.DELETE").putExtra("com.elsatro.extra.FROM_URI", URI), 0, 2);

        runUntil(() -> heard("com.elsatro.AudioCache.broadcast.DELETED") != null);
        assertEquals(file.getPath(), heard("com.elsatro.AudioCache.broadcast.DELETED").getStringExtra("com.elsatro.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(URI));
        // The item stays tracked with status READY; only its cached flag and its file go away.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(URI).status);
    }

    @Test
    public void aFileThatCannotBeDeletedGivesAnError() throws Exception
    {
        File file = cachedFile(URI);
        // Swapping the file for a directory that holds an entry makes File.delete fail, because a
        // non-empty directory cannot be removed.
        file.delete();
        new File(file, "inside").mkdirs();
        // true here only means the delete was accepted; the failure arrives later as an ERROR
        // broadcast.
        assertTrue(service.deleteCachedFile(URI));

        runUntil(() -> heard("com.elsatro.AudioCache.broadcast.ERROR") != null);
        assertEquals("Unable to delete file " + file.getPath(),
                heard("com.elsatro.AudioCache.broadcast.ERROR").getStringExtra("com.elsatro.extra.ERROR_MESSAGE"));
        // After a failed delete the item keeps its cached flag.
        assertTrue(service.isCached(URI));
    }

    @Test
    public void withoutMountedStorageNothingIsDownloadedOrDeleted() throws Exception
    {
        cachedFile(URI);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        // With storage unmounted both calls return false at once, and the new key is not even
        // tracked.
        assertFalse(service.deleteCachedFile(URI));
        assertFalse(service.download("http://example.org/other.mp3"));
        assertFalse(service.isTracked("http://example.org/other.mp3"));
        assertNull(shadowOf(context).peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void itemsAreQueriedAndUpdatedWithStatusBroadcasts() throws Exception
    {
        // This direct call updates the item at once and queues a STATUS_CHANGE broadcast for
        // delivery on the looper.
        service.setProgressAndStatus(URI, 40, CacheItem.CacheStatus.DOWNLOADING);
        assertTrue(service.isTracked(URI));
        assertFalse(service.isCached(URI));
        assertEquals(40, service.getItem(URI).progress);
        assertFalse(service.isTracked("http://example.org/other.mp3"));

        service.onStartCommand(new Intent("com.elsatro.AudioCache.action.SET_ITEM")
                .putExtra("com.elsatro.extra.FROM_URI", URI)
                .putExtra("com.elsatro.extra.STATUS", "CANCELLED"), 0, 2);
        // The SET_ITEM status change is visible right away, before the looper has run.
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(URI).status);

        // Exactly two broadcasts, one STATUS_CHANGE for each update, both delivered once the
        // looper idles.
        runUntil(() -> heard.size() == 2);
        assertEquals("DOWNLOADING", heard.get(0).getStringExtra("com.elsatro.extra.STATUS"));
        assertEquals("CANCELLED", heard.get(1).getStringExtra("com.elsatro.extra.STATUS"));
        // STATUS_CHANGE names the item by its key in the FILE extra.
        assertEquals(URI, heard.get(1).getStringExtra("com.elsatro.extra.FILE"));
    }

    @Test
    public void oneItemTooManyDropsTheLeastRecentlyUsed() throws Exception
    {
        File file = cachedFile("http://example.org/0");
        // With a capacity of N, keys 0 through N make N+1 items, one more than fits, and key 0 is
        // the one used least recently.
        for (int i = 1; i <= AudioCacheService.defaultCacheSize(); i++)
        {
            service.setStatus("http://example.org/" + i, CacheItem.CacheStatus.QUEUED);
        }
        assertFalse(service.isTracked("http://example.org/0"));
        assertTrue(service.isTracked("http://example.org/1"));
        // The dropped item's file is gone already at this point, while its DELETED broadcast
        // arrives only after the looper runs.
        assertFalse(file.exists());

        runUntil(() -> heard("com.elsatro.AudioCache.broadcast.DELETED") != null);
        assertEquals("http://example.org/0", heard("com.elsatro.AudioCache.broadcast.DELETED").getStringExtra("com.elsatro.extra.FROM_URI"));
    }

    @Test
    public void saveWritesTheCacheFile() throws Exception
    {
        service.setStatus(URI, CacheItem.CacheStatus.QUEUED);
        service.onStartCommand(new Intent("com.elsatro.AudioCache.action.SAVE_CACHE").putExtra("com.elsatro.extra.FILENAME", "saved"), 0, 2);

        runUntil(() -> heard("com.elsatro.AudioCache.broadcast.SAVED") != null);
        assertEquals("saved", heard("com.elsatro.AudioCache.broadcast.SAVED").getStringExtra("com.elsatro.extra.FILENAME"));
        // Loading the saved file by name restores the item with its status.
        assertEquals(CacheItem.CacheStatus.QUEUED, AudioCacheMap.load(context, "saved").getItem(URI).status);

        service.onStartCommand(new Intent("com.elsatro.AudioCache.action.SAVE_CACHE")
                .putExtra("com.elsatro.extra.FILENAME", "saved")
                .putExtra("com.elsatro.extra.ONLY_IF_CHANGED", true), 0, 3);
        // runUntil already drained the service the first save started, so a null here means the
        // ONLY_IF_CHANGED save, with nothing changed since, started none.
        assertNull(shadowOf(context).peekNextStartedService());
    }

    @Test
    public void setCurrentFileLoadsItAndAMissingFileGivesAnError() throws Exception
    {
        saveFile("loaded", URI);
        // The saved file's items replace what the service held: the path comes from the file, not
        // from createFilePath.
        service.setCurrentFile("loaded", false);

        runUntil(() -> heard("com.elsatro.AudioCache.broadcast.LOADED") != null);
        assertTrue(service.isCached(URI));
        assertEquals("/music/" + URI, service.getFilePath(URI));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(URI).status);

        service.onStartCommand(new Intent("com.elsatro.AudioCache.action.LOAD_CACHE").putExtra("com.elsatro.extra.FILENAME", "missing"), 0, 2);
        runUntil(() -> heard("com.elsatro.AudioCache.broadcast.ERROR") != null);
        // Clearing heard makes the next wait need a new ERROR, not the one from the missing file.
        heard.clear();
        Files.write(context.getFileStreamPath("unreadable").toPath(), "no status".getBytes());
        service.onStartCommand(new Intent("com.elsatro.AudioCache.action.LOAD_CACHE").putExtra("com.elsatro.extra.FILENAME", "unreadable"), 0, 3);
        runUntil(() -> heard("com.elsatro.AudioCache.broadcast.ERROR") != null);
        // A file that cannot be parsed leaves the loaded cache as it was.
        assertTrue(service.isCached(URI));
    }

    @Test
    public void mergeAndDeleteAddsTheOtherFileToTheCurrentOne() throws Exception
    {
        AudioCacheMap current = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        current.setStatus(URI, CacheItem.CacheStatus.READY);
        // Registering the map under "current" lets setCurrentFile pick up this instance instead of
        // reading a file.
        AudioCacheService.registerCache("current", current);
        service.setCurrentFile("current", false);
        saveFile("old", "http://example.org/old.mp3");

        context.startService(new Intent(context, AudioCacheLoader.class)
                .putExtra("com.elsatro.extra.FILENAME", "old")
                .putExtra("com.elsatro.extra.MERGE_AND_DELETE", true));
        // Waits both for the LOADED broadcast and for the old file to be removed, since the merge
        // deletes its source.
        runUntil(() -> heard("com.elsatro.AudioCache.broadcast.LOADED") != null && !context.getFileStreamPath("old").exists());
        assertTrue(service.isTracked(URI));
        assertTrue(service.isCached("http://example.org/old.mp3"));
        // The merge adds into the registered map and does not swap in a new one.
        assertSame(service.cache, AudioCacheService.getCache("current"));
        // The loader also records a flag in the service's preferences under "notfound_" plus the
        // merged file's name.
        assertTrue(context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old", false));
    }

    @Test
    public void aDownloadOfAnotherCacheFileIsRecordedInThatFile() throws Exception
    {
        // A download finishing for the cache file "other", which is not the current one.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.elsatro.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.elsatro.extra.AUDIO_CACHE_FILENAME", "other")
                .putExtra("com.elsatro.extra.FROM_URI", URI)
                .putExtra("com.elsatro.extra.TO_PATH", "/music/song.mp3"));

        runUntil(() -> heard("com.elsatro.AudioCache.broadcast.DOWNLOADED") != null);
        AudioCacheMap other = AudioCacheMap.load(context, "other");
        assertTrue(other.isCached(URI));
        assertEquals("/music/song.mp3", other.getFilePath(URI));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, other.getItem(URI).status);
        // The result goes into the saved file "other"; the current cache never starts tracking the
        // key.
        assertFalse(service.isTracked(URI));
    }

    // plays the host: starts the services asked for and runs the main looper until 'done' holds
    private void runUntil(BooleanSupplier done) throws Exception
    {
        // Up to 500 rounds of a 10 ms sleep give background work such as HTTP fetches about five
        // seconds of real time.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
        {
            Intent started;
            while ((started = shadowOf(context).getNextStartedService()) != null)
            {
                // Started intents are explicit, so their component names the Service class to
                // build; each one is created and given one start command.
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, started).create().startCommand(0, 1);
            }
            // Idling delivers the broadcasts and handler messages queued on the main looper,
            // including those posted by background threads.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    private Intent heard(String action)
    {
        // Yields the most recent matching intent, or null when none arrived yet, which is what the
        // waits test for.
        Intent last = null;
        for (Intent intent : heard)
        {
            if (action.equals(intent.getAction()))
            {
                last = intent;
            }
        }
        return last;
    }

    private File cachedFile(String uri) throws IOException
    {
        // The path comes from the cache's own naming rule, and an empty file is enough to count as
        // present.
        File file = new File(service.cache.createFilePath(uri));
        file.getParentFile().mkdirs();
        file.createNewFile();
        // The path is recorded before the cached flag is set, so the item is complete when it is
        // marked cached.
        service.cache.setFilePath(uri, file.getPath());
        service.setCacheFlag(uri, true);
        return file;
    }

    private void saveFile(String filename, String uri) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // The path points to a file that need not exist; load tests only compare the stored
        // string.
        map.setFilePath(uri, "/music/" + uri);
        map.setCached(uri, true);
        map.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
        map.save(context, filename);
    }

    private String serve(String type, byte[] body) throws IOException
    {
        // Port 0 makes the system pick a free port; binding to loopback keeps the server local to
        // the test.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            exchange.getResponseHeaders().set("Content-Type", type);
            // Passing the body length sends a fixed Content-Length, so the client can tell when
            // the whole body has arrived.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Every path gets the same response, so the "/song" suffix only shapes the URI and the
        // file name taken from it.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/song";
    }
}
