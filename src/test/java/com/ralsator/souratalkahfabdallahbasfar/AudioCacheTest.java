/*
 * Exercises the audio download cache end to end. A local com.sun HttpServer serves a good track, a
 * wrong-type page, a missing file and a deliberately slow track. Requests reach AudioCacheService
 * as started-service intents, and every cache broadcast is collected into broadcasts. last and
 * states read that list back, giving the newest broadcast of an action or the ordered status
 * changes of one uri. Two latches keep the slow download in step with the test thread so a cancel
 * can land mid-body, and the last test drives an AudioCacheMap directly without the service.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The download cache: AudioCacheService's DOWNLOAD and cancel paths through FileDownloader and
 * HttpDownloader against a local server, saving and loading the cache map, merging an old cache
 * file, and AudioCacheMap's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the service's action, broadcast and extra names.
     */
    private static final String P = "com.ralsator.souratalkahfabdallahbasfar.";
    private static final byte[] BODY = "ID3 not really audio".getBytes();
    /**
     * 3 MiB, which is 3145728 bytes, declared as the slow reply's length so the download cannot
     * finish before the rest of the body is released.
     */
    private static final int SLOW_SIZE = 3 * 1024 * 1024;

    /**
     * Opened by the server once the first 64 KiB of the slow body are flushed, which tells the
     * test that the download is under way.
     */
    private final CountDownLatch midBody = new CountDownLatch(1);
    /**
     * Holds back the rest of the slow body until the test has cancelled, for at most 10 s.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts the hits on /track.mp3, proving that a cached track is not fetched a second time.
     */
    private final AtomicInteger trackRequests = new AtomicInteger();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * volatile, because a server thread writes it and the test thread reads it.
     */
    private volatile String accept;
    private ExecutorService pool;
    private HttpServer server;
    private Host host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and uri reads that port back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            trackRequests.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            reply(exchange, 200, "audio/mpeg", BODY);
        });
        server.createContext("/page.mp3", exchange -> reply(exchange, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/missing.mp3", exchange -> reply(exchange, 404, "text/plain", "no".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The headers declare the full length before any body bytes are written.
            exchange.sendResponseHeaders(200, SLOW_SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[64 * 1024]);
                out.flush();
                midBody.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[SLOW_SIZE - 64 * 1024]);
            } catch (IOException | InterruptedException e) {
                // The client went away after the cancel
            }
        });
        // A cached pool lets the other handlers run while the slow one waits on release.
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();

        host = new Host();
        cache = host.service(AudioCacheService.class);
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "STATUS_CHANGE", "ALREADY_IN_CACHE",
                "DELETED", "CANCELLED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // release is opened first, so a slow handler still waiting ends now instead of after 10 s;
        // shutdownNow then interrupts any thread still running.
        release.countDown();
        server.stop(0);
        pool.shutdownNow();
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The length is fixed to the body size. For HttpServer a length of 0 would mean a chunked
        // reply, so every body used here is non-empty.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** The DOWNLOAD request as Audio221150 and Podcast27392_Episode send it when not bound. */
    private void download(String uri, PendingIntent autoPlayIntent) {
        final Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        // Autoplay is requested only when an intent is given, and that intent is sent along as the
        // extra, null or not.
        intent.putExtra(P + "extra.AUTOPLAY", autoPlayIntent != null);
        intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoPlayIntent);
        host.app.startService(intent);
    }

    private Intent last(String action) {
        // The loop keeps overwriting found, so the newest match wins, and null means no broadcast
        // of that action was sent.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((P + "AudioCache.broadcast." + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private List<String> states(String uri) {
        final List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps only the status changes of the given uri, in the order they were broadcast.
            if (intent.getAction().endsWith(".STATUS_CHANGE") && uri.equals(intent.getStringExtra(P + "extra.FILE"))) {
                states.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return states;
    }

    @Test
    public void downloadLandsInTheCacheAndAutoplays() throws IOException {
        final String uri = uri("track.mp3");
        final PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        download(uri, play);
        host.settle();

        final File file = new File(cache.getFilePath(uri));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        // No partial file remains once the download has completed.
        assertFalse(new File(cache.getPartialPath(uri)).exists());
        // The downloader asked for audio content in its Accept header.
        assertEquals("audio/*", accept);
        final CacheItem item = cache.getCacheItem(uri);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        // The track passes through QUEUED and DOWNLOADING to DOWNLOADED, with no other status in
        // between.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(uri));
        assertEquals(file.getAbsolutePath(), last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // The autoplay PendingIntent sends an ordinary broadcast, which appears among the app's
        // sent broadcasts. The cache's LocalBroadcastManager broadcasts do not appear there, which
        // is why the play broadcast is index 0.
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // A second request finds the file and does not fetch it again
        download(uri, null);
        host.settle();
        assertEquals(uri, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        // Still only one request, because the second DOWNLOAD was answered from the cache.
        assertEquals(1, trackRequests.get());
        // A request with nothing to download leaves the foreground again
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelWhileDownloadingEndsCancelled() throws InterruptedException {
        final String uri = uri("slow.mp3");
        download(uri, null);
        // After handOver, waiting on midBody makes sure the cancel comes only after part of the
        // body has arrived.
        host.handOver();
        assertTrue(midBody.await(10, TimeUnit.SECONDS));

        // The screens' cancel_download menu item calls the bound service
        cache.cancelDownload(uri);
        host.handOver();
        // The server writes the rest of the body only after the cancel has been handed over, and
        // settle then lets the download end.
        release.countDown();
        host.settle();

        assertEquals(CacheItem.CacheItemState.CANCELLED, cache.getItemState(uri));
        assertFalse(cache.isDownloaded(uri));
        // A cancel must not be reported as an error, and the last status of the uri must be
        // CANCELLED.
        assertNull(last("ERROR"));
        assertEquals("CANCELLED", states(uri).get(states(uri).size() - 1));
        // Neither the final file nor the partial file is left behind.
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(new File(cache.getPartialPath(uri)).exists());
    }

    @Test
    public void unacceptableTypeAndHttpErrorEndInError() {
        final String page = uri("page.mp3");
        download(page, null);
        host.settle();
        assertEquals(CacheItem.CacheItemState.ERROR, cache.getItemState(page));
        Intent error = last("ERROR");
        assertEquals(page, error.getStringExtra(P + "extra.FILE"));
        // A text/html reply is refused, and the error message names that type.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertFalse(new File(cache.getPartialPath(page)).exists());

        final String missing = uri("missing.mp3");
        download(missing, null);
        host.settle();
        assertEquals(CacheItem.CacheItemState.ERROR, cache.getItemState(missing));
        error = last("ERROR");
        assertEquals(missing, error.getStringExtra(P + "extra.FILE"));
        // A 404 reply also ends in ERROR, with the status code in the message.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(cache.isDownloaded(missing));
    }

    @Test
    public void saveThenLoadRestoresTheItems() {
        final String uri = uri("saved.mp3");
        // The item is created directly on the bound service, and SAVE_CACHE then writes the map to
        // the named file.
        cache.setPlaybackPositionAndState(uri, 1500, CacheItem.CacheItemState.PAUSED);
        cache.setItemDownloaded(uri, true);
        host.app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "saved_cache.dat"));
        host.settle();
        assertEquals("saved_cache.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));
        final AudioCacheMap saved = AudioCacheService.getCacheMap("saved_cache.dat");

        host.app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "saved_cache.dat"));
        host.settle();
        final AudioCacheMap loaded = AudioCacheService.getCacheMap("saved_cache.dat");
        // LOAD_CACHE reads the file into a new map object, and the item's values must survive the
        // round trip.
        assertNotSame(saved, loaded);
        final CacheItem item = loaded.getCacheItem(uri);
        assertEquals(CacheItem.CacheItemState.PAUSED, item.state);
        assertEquals(1500, item.playbackPosition);
        assertTrue(item.downloaded);
    }

    @Test
    public void loadAndMergeTakesTheOldFileOnceAndDeletesIt() throws IOException {
        final String old = uri("old.mp3");
        // A capacity of 10 and no delete listener are enough for a map that is only written to a
        // file.
        final AudioCacheMap oldMap = new AudioCacheMap(10, null);
        oldMap.setPlaybackPositionAndState(old, 700, CacheItem.CacheItemState.DOWNLOADED);
        oldMap.setItemDownloaded(old, true);
        // Written as a file in the app's files directory, which is where loadAndMerge and
        // getFileStreamPath look.
        oldMap.write(host.app, "Podcast27392_cache.dat");

        // As Podcast27392_Episode does once bound
        cache.switchFile("audio_cache.dat");
        // An item already in the current cache, to check that merging does not overwrite it.
        cache.setItemState(uri("new.mp3"), CacheItem.CacheItemState.READY);
        cache.loadAndMerge("Podcast27392_cache.dat");
        host.settle();

        assertTrue(cache.isDownloaded(old));
        assertEquals(700, cache.getPlaybackPosition(old));
        assertEquals(CacheItem.CacheItemState.READY, cache.getItemState(uri("new.mp3")));
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isInCache(old));
        // After the merge, the old name is no longer a registered map and its file is deleted.
        assertNull(AudioCacheService.getCacheMap("Podcast27392_cache.dat"));
        assertFalse(host.app.getFileStreamPath("Podcast27392_cache.dat").exists());
        assertEquals("Podcast27392_cache.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));

        // Merged once: a file of that name turning up again is left alone
        oldMap.write(host.app, "Podcast27392_cache.dat");
        cache.loadAndMerge("Podcast27392_cache.dat");
        host.settle();
        assertTrue(host.app.getFileStreamPath("Podcast27392_cache.dat").exists());
    }

    @Test
    public void switchingFromUnnamedCacheToNewFileKeepsItsItems() {
        final String uri = uri("kept.mp3");
        cache.setPlaybackPositionAndState(uri, 900, CacheItem.CacheItemState.PAUSED);
        // Before switchFile the cache has no file name, and its items move into the new file's
        // map.
        cache.switchFile("switched_cache.dat");
        host.settle();
        assertEquals(900, cache.getPlaybackPosition(uri));
        assertTrue(AudioCacheService.getCacheMap("switched_cache.dat").isInCache(uri));
    }

    @Test
    public void mapEvictsLeastRecentlyUsedAndReportsChanges() throws IOException {
        final List<String> deleted = new ArrayList<>();
        final List<String> changes = new ArrayList<>();
        // Capacity 2, with a delete listener that records the uri, path and success of each
        // removed download.
        final AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, success) -> deleted.add(fromUri + " " + toPath + " " + success));
        map.statusListener = (uri, state) -> changes.add(uri + " " + state);

        // a is marked downloaded and a real file is created at its cache path, so evicting a has
        // something to delete.
        map.setItemDownloaded("a", true);
        final File fileA = new File(map.getFilePath("a"));
        fileA.getParentFile().mkdirs();
        assertTrue(fileA.createNewFile());
        map.setItemState("b", CacheItem.CacheItemState.QUEUED);
        // Reading a state counts as use; without this read, a would be evicted before b.
        map.getItemState("a"); // a is now the most recently used
        map.setItemState("c", CacheItem.CacheItemState.DOWNLOADING);
        // Adding c goes over capacity and evicts b. b had no download, so the delete listener
        // stays silent and a's file remains.
        assertFalse(map.isInCache("b"));
        assertTrue(deleted.isEmpty());
        assertTrue(fileA.exists());

        // d evicts a, deleting its file and reporting success.
        map.setItemState("d", CacheItem.CacheItemState.QUEUED);
        assertFalse(map.isInCache("a"));
        assertFalse(fileA.exists());
        assertEquals(List.of("a " + fileA.getPath() + " true"), deleted);
        // Only the state setters report changes, so setItemDownloaded for a is not in the list.
        assertEquals(List.of("b QUEUED", "c DOWNLOADING", "d QUEUED"), changes);
    }
}
