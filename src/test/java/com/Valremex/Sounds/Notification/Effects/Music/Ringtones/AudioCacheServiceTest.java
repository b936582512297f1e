/*
 * Runs AudioCacheService, its loader and downloader services, and AudioCacheMap against a local
 * HTTP server. Services the code starts are taken from Robolectric's started-service list by
 * runNext() and then built and started. await() polls the broadcasts gathered by one receiver
 * while idling the main looper. A latch can hold one download halfway, so a cancel arrives while
 * bytes are still flowing. Cache maps registered statically by file name survive a service
 * instance, so tests clear them with registerCacheMap(name, null) to act like a new process.
 */
package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService as Android runs it: the services it starts are taken from the started-service
 * list and run in turn, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * Every action the receiver hears; a broadcast whose action is missing here never reaches
     * received, so awaiting it would time out after about 10 s.
     */
    private static final String[] ACTIONS = {"AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DOWNLOADED",
        "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED",
        "AudioCache.broadcast.LOADED", "AudioCache.broadcast.STATUS_CHANGE", "AudioCacheLoader.broadcast.LOADED",
        "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED"};
    /**
     * 40000 bytes served for every audio path. setUp fills each byte with its index cast to byte,
     * so a short, shifted or reordered copy fails assertArrayEquals.
     */
    private static final byte[] SOUND = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper and drained by await(), which removes each match
     * so later awaits need a fresh broadcast.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every controller built here, destroyed in tearDown so no service outlives its test.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Holds the slow.mp3 answer after its first 1000 bytes until counted down or 10 s pass;
     * tearDown counts it down so a held handler thread can end.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < SOUND.length; i++) SOUND[i] = (byte) i;
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool of threads keeps a held slow.mp3 request from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/missing.mp3")) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                // The .html path is answered as text/html; the error test expects that type in the
                // ERROR broadcast.
                exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The full 40000-byte length is declared up front. The body goes out in two
                // writes, and the first 1000 bytes are flushed so the client reports progress
                // before any hold.
                exchange.sendResponseHeaders(200, SOUND.length);
                OutputStream body = exchange.getResponseBody();
                body.write(SOUND, 0, 1000);
                body.flush();
                try {
                    if (path.equals("/slow.mp3")) release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                body.write(SOUND, 1000, SOUND.length - 1000);
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) filter.addAction(P + action);
        // An intent with a category matches only a filter holding that category, and the services'
        // broadcasts carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test: leave no receiver behind.
        for (ServiceController<?> service : services) service.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        release.countDown();
        server.stop(0);
    }

    private static Intent intent(String action, String extra, String value) {
        // Builds an AudioCache action with one string extra; both names carry the package prefix
        // P.
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
    }

    /** Runs the next service the app started, as Android would. */
    private Service runNext() throws Exception {
        Intent next = shadowOf(app).getNextStartedService();
        // The started intent names its service class. getNextStartedService gives null when
        // nothing was started, so runNext then fails instead of skipping.
        Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
        return start(type, next).get();
    }

    private <T extends Service> ServiceController<T> start(Class<T> type, Intent intent) {
        ServiceController<T> service = Robolectric.buildService(type, intent).create();
        services.add(service);
        // Without an intent only onCreate runs, and the test drives onStartCommand itself with its
        // own start ids; with one, the intent is delivered with flags 0 and start id 1.
        return (intent != null) ? service.startCommand(0, 1) : service;
    }

    /** Waits for the broadcast, running the main looper meanwhile, and takes it from the list. */
    private Intent await(String action) throws InterruptedException {
        // Up to 1000 rounds 10 ms apart, about 10 s in all. Returning right after remove ends the
        // loop before the changed list is iterated again.
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            for (Intent intent : received) {
                if (intent.getAction().equals(P + action)) {
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    private void awaitGone(File file) throws InterruptedException {
        // Polls about 10 s for the file to vanish, idling the main looper each round so any
        // main-thread step can run.
        for (int i = 0; i < 1000 && file.exists(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(file.exists());
    }

    @Test
    public void downloadStoresTheFileThenFindsItInCacheThenDeletesIt() throws Exception {
        // Built with no intent, so the test sends DOWNLOAD itself; the service then starts a
        // downloader, which runNext() runs.
        AudioCacheService cache = start(AudioCacheService.class, null).get();
        String uri = base + "sound.mp3";
        cache.onStartCommand(intent("DOWNLOAD", "FROM_URI", uri), 0, 1);
        runNext();
        Intent downloaded = await("AudioCache.broadcast.DOWNLOADED");
        File file = new File(downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        // Downloads land in the audio folder of the app's cache directory, with every byte equal
        // to what the server sent.
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isItemCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
        // The item's stored localPath becomes the absolute file path through getLocalPath.
        assertEquals(file.getAbsolutePath(), cache.getLocalPath(cache.getItem(uri).localPath));

        // Offline: the file is found, with no download notification left behind, and deleted
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Offline, the same DOWNLOAD is answered from the cache: it gives ALREADY_IN_CACHE with
        // the same path, starts no service and leaves the foreground state stopped.
        cache.onStartCommand(intent("DOWNLOAD", "FROM_URI", uri), 0, 2);
        assertEquals(file.getPath(), await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());

        cache.onStartCommand(intent("DELETE", "FROM_URI", uri), 0, 3);
        assertEquals(uri, await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(uri));
    }

    @Test
    public void htmlAnswerOr404GiveErrorAndCancelStopsARunningDownload() throws Exception {
        AudioCacheService cache = start(AudioCacheService.class, null).get();
        String[] uris = {base + "page.html", base + "missing.mp3"};
        String[] messages = {"text/html", "404"};
        // Both a text/html answer and a 404 end in ERROR whose FILE extra holds the cause, with
        // status ERROR and no file left at the item path.
        for (int i = 0; i < 2; i++) {
            cache.onStartCommand(intent("DOWNLOAD", "FROM_URI", uris[i]), 0, i + 1);
            runNext();
            assertTrue(await("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").contains(messages[i]));
            assertEquals(CacheItem.Status.ERROR, cache.getItem(uris[i]).status);
            assertFalse(new File(cache.getItemPath(uris[i])).exists());
        }

        String uri = base + "slow.mp3";
        cache.onStartCommand(intent("DOWNLOAD", "FROM_URI", uri), 0, 3);
        Service downloader = runNext();
        // PROGRESS arrives after the first 1000 bytes while the server holds the rest, so the
        // cancel below reaches a download that is still running.
        await("FileDownloader.broadcast.PROGRESS");
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
            .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis()), 0, 2);
        // The rest of the body is released only after the cancel. The item must still end
        // CANCELLED, with neither the final file nor its .part file left.
        release.countDown();
        assertEquals(uri, await("FileDownloader.broadcast.CANCELLED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
        String path = cache.getItemPath(uri);
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    @Test
    public void savedCacheLoadsBackInANewServiceAndCloseCacheStopsItsBroadcasts() throws Exception {
        AudioCacheService first = start(AudioCacheService.class, null).get();
        first.setItemPinned("http://a/1.mp3", true);
        first.setPlaybackPosition(new AudioItem(AudioItem.Type.REMOTE_FILE, "http://a/1.mp3", "", ""), 1234);
        first.setItemStatus("http://a/2.mp3", CacheItem.Status.QUEUED);
        // A status change is broadcast with the status name as text.
        assertEquals("QUEUED", await("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
        first.onStartCommand(intent("SAVE_CACHE", "FILENAME", "saved.dat"), 0, 1);
        runNext();
        assertEquals("saved.dat", await("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        // After closeCache no more broadcasts come for that cache, so the later status change
        // leaves received empty; the earlier ones were already taken by await.
        first.closeCache("saved.dat");
        first.setItemStatus("http://a/2.mp3", CacheItem.Status.READY);
        ShadowLooper.idleMainLooper();
        assertTrue(received.isEmpty());

        // A new process: nothing registered, only the file.
        services.remove(0).destroy();
        // Dropping the registered map forces the new service to read saved.dat from disk.
        AudioCacheService.registerCacheMap("saved.dat", null);
        AudioCacheService second = start(AudioCacheService.class, null).get();
        second.onStartCommand(intent("LOAD_CACHE", "FILENAME", "saved.dat"), 0, 1);
        runNext();
        await("AudioCacheLoader.broadcast.LOADED");
        // The loaded map is switched to before reading; pinning, the 1234 ms position and the
        // QUEUED status all came back from the file.
        second.switchCache("saved.dat", false);
        assertTrue(second.isItemCached("http://a/1.mp3"));
        assertEquals(1234, second.getItem("http://a/1.mp3").position);
        assertEquals(CacheItem.Status.QUEUED, second.getItem("http://a/2.mp3").status);
    }

    @Test
    public void mergeLoadFoldsTheActivityCacheFileInAndDeletesIt() throws Exception {
        // The cache file the activity writes, merged into the running service's cache and deleted.
        String name = "Audio531033_cache.dat";
        AudioCacheService other = start(AudioCacheService.class, null).get();
        other.setItemPinned("http://b/1.mp3", true);
        other.onStartCommand(intent("SAVE_CACHE", "FILENAME", name), 0, 1);
        runNext();
        await("AudioCache.broadcast.SAVED");
        AudioCacheService.registerCacheMap(name, null);

        services.remove(0).destroy();
        AudioCacheService cache = start(AudioCacheService.class, null).get();
        cache.setItemStatus("http://c/1.mp3", CacheItem.Status.PLAYING);
        // The loader is started directly with MERGE_AND_DELETE, rather than through a service
        // action.
        start(AudioCacheLoader.class, new Intent(cache, AudioCacheLoader.class)
            .putExtra(P + "extra.FILENAME", name).putExtra(P + "extra.MERGE_AND_DELETE", true));
        assertEquals(name, await("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(cache.isItemCached("http://b/1.mp3"));
        // Merging adds the file's items and keeps the live PLAYING status of an item the file
        // never held.
        assertEquals(CacheItem.Status.PLAYING, cache.getItem("http://c/1.mp3").status);
        awaitGone(app.getFileStreamPath(name));
        // After deletion the service records the file as not found, and its map is no longer
        // registered.
        assertTrue(AudioCacheService.wasNotFound(app, name));
        assertNull(AudioCacheService.getCacheMap(name));
    }

    @Test
    public void mapDropsTheLeastUsedOfLowestPriorityKeepsDownloadsOnMergeAndNamesFilesByMd5() throws Exception {
        final List<String> removed = new ArrayList<>();
        // Room for two entries; the listener logs each removal with whether a file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.FileRemovalListener() {
            @Override
            public void onFileRemoved(String uri, String filepath, boolean deleted) {
                removed.add(uri + " " + deleted);
            }
        });
        // File names are the MD5 hex digest of the key; this is the digest of "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", map.createFileName("abc"));
        // A real file for A, so its eviction can be seen to delete it.
        File fileA = new File(map.getDirectory(), "a");
        fileA.getParentFile().mkdirs();
        assertTrue(fileA.createNewFile());
        map.setFileName("A", "a");
        map.setCached("A", true);
        map.setPriority("B", 1);
        map.setStatus("A", CacheItem.Status.PLAYING);
        map.setStatus("C", CacheItem.Status.QUEUED);   // full: A has the lowest priority
        map.setPriority("B", 0);
        map.setStatus("D", CacheItem.Status.QUEUED);   // C is the least used of B and C
        map.setStatus("D", 0, CacheItem.Status.READY); // D goes first in the order of use
        // Trace: A and B fill the map and C evicts A, the lowest priority. B, touched again, is
        // newer than C, so D evicts C. D's status set with 0 moves it first in the order of use,
        // so E evicts D.
        map.setStatus("E", CacheItem.Status.QUEUED);
        assertTrue(map.contains("B") && map.contains("E"));
        assertFalse(map.contains("A") || map.contains("C") || map.contains("D"));
        // Only A had a file, and the listener reported it deleted.
        assertEquals(List.of("A true"), removed);
        assertFalse(fileA.exists());

        AudioCacheMap mine = new AudioCacheMap(10, null);
        mine.setFileName("B", "b");
        mine.setCached("B", true);
        AudioCacheMap current = new AudioCacheMap(10, null);
        current.setStatus("B", CacheItem.Status.PLAYING);
        current.setStatus("F", CacheItem.Status.QUEUED);
        // Merging into mine keeps mine's file name and cached flag for B, takes B's PLAYING status
        // from current and adds F.
        mine.merge(current);
        assertEquals(CacheItem.Status.PLAYING, mine.getStatus("B"));
        assertTrue(mine.isCached("B"));
        assertEquals("b", mine.getFileName("B"));
        assertEquals(CacheItem.Status.QUEUED, mine.getStatus("F"));
    }
}
