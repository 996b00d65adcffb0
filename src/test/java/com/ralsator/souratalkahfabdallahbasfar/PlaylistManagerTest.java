/*
 * Runs both playlist managers through their full cycles the way the screens start them, and checks
 * each step by the status readStatus reports and the local broadcasts received. The Manager record
 * gathers each manager's class, action and extra prefixes, file name, track arrays and static
 * accessors, so every test body runs the same way for both. listen must come before the first
 * request: it registers the receiver and sets the extras prefix the receiver reads STATUS with.
 * tearDown removes the receiver and clears the static lists, so each test starts as a new process
 * would.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Both playlist managers driven as the screens drive them: intents with the screens' actions and
 * extras, started with startService and handed over by Host, their status read back with
 * readStatus and their local broadcasts received.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Milliseconds in a day: 24 * 60 * 60 * 1000.
     */
    private static final long ONE_DAY = 86400000L;

    /** One manager with the names its screen uses for it. */
    private record Manager(Class<? extends Service> cls, String prefix, String extras, String file, int[] arrays,
            Supplier<Playlist> list, Consumer<Playlist> setList, Function<ContextWrapper, PlaylistStatus> status) {
    }

    private static final Manager AUDIO = new Manager(Audio221150_PlaylistManager.class,
            "com.ralsator.souratalkahfabdallahbasfar.Audio221150.PlaylistManager.",
            "com.ralsator.souratalkahfabdallahbasfar.PlaylistManager.extra.", "Audio221150_playlist.json",
            new int[] {R.array.Audio221150_track_files, R.array.Audio221150_track_titles,
                    R.array.Audio221150_track_descriptions, R.array.Audio221150_track_types},
            Audio221150_PlaylistManager::getCurrentPlaylist, Audio221150_PlaylistManager::setCurrentPlaylist,
            Audio221150_PlaylistManager::readStatus);

    /**
     * Its extras prefix differs from AUDIO's, so the receiver reads STATUS under whichever prefix
     * listen set last.
     */
    private static final Manager PODCAST = new Manager(Podcast27392_PlaylistManager.class,
            Podcast27392_PlaylistManager.getActionPrefix(),
            "com.sampledev.souratalkahfabdallahbasfar.PlaylistManager.extra.", "Podcast27392_playlist.json",
            new int[] {R.array.Podcast27392_track_files, R.array.Podcast27392_track_titles,
                    R.array.Podcast27392_track_descriptions, R.array.Podcast27392_track_types},
            Podcast27392_PlaylistManager::getSharedPlaylist, Podcast27392_PlaylistManager::setSharedPlaylist,
            Podcast27392_PlaylistManager::readStatus);

    /**
     * A new Host for each test resets the broadcast manager and the static lists before anything
     * else runs.
     */
    private final Host host = new Host();
    /**
     * A synchronized list, so adding from the receiver and copying in broadcasts don't interleave.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String status = intent.getStringExtra(extras + "STATUS");
            // Keeps the action's last segment and adds a space and the STATUS extra when there is
            // one, e.g. "PLAYLIST_NOT_LOADED NOT_FOUND".
            received.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
    };
    /**
     * Extras prefix of the manager last passed to listen; the receiver reads it, so it must be set
     * before broadcasts arrive.
     */
    private String extras;

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // The lists are static: later tests start without them, as the app does.
        AUDIO.setList().accept(null);
        PODCAST.setList().accept(null);
    }

    private void listen(Manager m) {
        extras = m.extras();
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(m.prefix() + "broadcast." + name);
        }
        // Broadcasts carrying CATEGORY_DEFAULT only match a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    /** The broadcasts received since the last call, each as its name and the status it carries. */
    private List<String> broadcasts() {
        // Copied, then cleared, so each call returns only what arrived since the previous call.
        final List<String> names = new ArrayList<>(received);
        received.clear();
        return names;
    }

    private PlaylistStatus status(Manager m) {
        return m.status().apply(host.app);
    }

    private Intent intent(Manager m, String action) {
        return new Intent(m.prefix() + "action." + action, null, host.app, m.cls());
    }

    private void load(Manager m, long maxAge) {
        // MAX_AGE_MILLISECS is how old the saved file may be; settle waits for the load and its
        // broadcast.
        host.app.startService(intent(m, "LOAD").putExtra(m.extras() + "FILENAME", m.file()).putExtra(m.extras() + "MAX_AGE_MILLISECS", maxAge));
        host.settle();
    }

    /** Starts an expansion as the screens do: the list to expand set first, then EXPAND of the track arrays. */
    private void startExpand(Manager m, String id) {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = id;
        // The part of the id before '/', e.g. "Podcast27392" from "Podcast27392/playlist_0".
        builder.activityNameFragment = id.substring(0, id.indexOf('/'));
        // The list the EXPAND request works on; the failure test checks that the same object is
        // still held afterwards.
        m.setList().accept(builder.build());
        // Only queued here: callers settle or hand over themselves, which lets the cancel test act
        // while the worker is busy.
        host.app.startService(intent(m, "EXPAND")
                .putExtra(m.extras() + "FILES_RES_ID", m.arrays()[0]).putExtra(m.extras() + "TITLES_RES_ID", m.arrays()[1])
                .putExtra(m.extras() + "DESCRIPTIONS_RES_ID", m.arrays()[2]).putExtra(m.extras() + "TRACK_TYPES_RES_ID", m.arrays()[3])
                .putExtra(m.extras() + "FILENAME", m.file()).putExtra(m.extras() + "SAVE_AFTER_EXPANDING", true));
    }

    /** A first start: LOAD finds no file, EXPAND builds and saves the list, LOAD reads the saved one back. */
    private Playlist loadExpandReload(Manager m, String id) {
        listen(m);
        // Nothing has been saved yet, so even a one-day max age yields NOT_FOUND.
        load(m, ONE_DAY);
        assertEquals(PlaylistStatus.NOT_FOUND, status(m));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());

        // A play request for the second track of a list the player doesn't hold waits for it
        final AudioService audio = host.service(AudioService.class);
        // Sent before the list exists; the player has to wait for the list and play track 1 once
        // the expansion publishes it.
        host.app.startService(new Intent("com.ralsator.souratalkahfabdallahbasfar.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.PLAYLIST_ID", id)
                .putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TRACK_INDEX", 1));
        startExpand(m, id);
        // One settle covers both the PLAY and the EXPAND, and the broadcast and playing checks
        // below rely on both being done.
        host.settle();
        assertEquals(PlaylistStatus.SAVED, status(m));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        final Playlist expanded = m.list().get();
        assertEquals(id, expanded.id);
        assertTrue(audio.isPlaying());
        assertEquals(expanded.getItem(1).uri, audio.getCurrentItem().uri);

        // Read back from the file just saved, well under a day old, so the status is FRESH.
        load(m, ONE_DAY);
        assertEquals(PlaylistStatus.FRESH, status(m));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts());
        final Playlist loaded = m.list().get();
        // A new object with the same tracks shows the list came from the file, not from the one
        // already in memory.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSameList(expanded));
        return loaded;
    }

    @Test
    public void audioManagerExpandsSavesAndReloadsItsFixedList() {
        final Playlist list = loadExpandReload(AUDIO, "Audio221150/playlist_0");
        // The count and the fields come from the Audio221150 resource arrays.
        assertEquals(4, list.size());
        assertEquals("Sourat Al Kahf - Part 3", list.getItem(2).title);
        assertEquals(AudioItem.TrackType.ASSET, list.getItem(2).type);
        assertEquals("http://localhost:8723/stream", list.getItem(3).uri);
    }

    @Test
    public void podcastManagerExpandsFeedSavesAndReloadsEpisodes() throws Exception {
        // The feed and the episodes come from the local content server, which must answer before
        // the expansion starts.
        Host.serveContent();
        final Playlist list = loadExpandReload(PODCAST, "Podcast27392/playlist_0");
        // The served feed holds three episodes.
        assertEquals(3, list.size());
        // Podcast27392_Episode takes the list over by this part of its name.
        assertEquals("Podcast27392", list.activityNameFragment);
        final AudioItem first = list.getItem(0);
        assertEquals("Episode 3: Verses 75 to 110", first.title);
        assertEquals("http://localhost:8723/podcast/episode3.wav", first.uri);
        assertEquals("Fri, 15 Mar 2024 08:00:00 +0000", first.published);
    }

    /** Rewrites the time the manager's saved file says it was written. */
    private void stamp(Manager m, long timestamp) throws Exception {
        // getFileStreamPath gives the path of the private app file the manager wrote.
        final File file = host.app.getFileStreamPath(m.file());
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Only the timestamp changes; the rest of the saved list is written back as it was.
        json.put("timestamp", timestamp);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void savedListOlderThanMaxAgeOrFromTheFutureIsStale() throws Exception {
        // Each manager gets a four-track list built from the audio arrays and saved under its own
        // file name.
        for (Manager m : new Manager[] {AUDIO, PODCAST}) {
            listen(m);
            final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app)
                    .loadArrays(host.app, AUDIO.arrays()[0], AUDIO.arrays()[1], AUDIO.arrays()[2], AUDIO.arrays()[3]);
            builder.id = m.file();
            new Playlist.PlaylistFile(builder.build()).write(host.app, m.file());

            // One hour past the one-day limit is too old, so the status is STALE and nothing is
            // loaded.
            stamp(m, System.currentTimeMillis() - ONE_DAY - 3600000L);
            load(m, ONE_DAY);
            assertEquals(m.file(), PlaylistStatus.STALE, status(m));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), broadcasts());

            // A time one hour ahead of now also counts as STALE.
            stamp(m, System.currentTimeMillis() + 3600000L);
            load(m, ONE_DAY);
            assertEquals(m.file(), PlaylistStatus.STALE, status(m));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), broadcasts());

            // A max age of 0 (the load a play request carries) takes the file whatever its age.
            load(m, 0L);
            assertEquals(m.file(), PlaylistStatus.FRESH, status(m));
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts());
            assertEquals(4, m.list().get().size());
            // Unregistered each round, because listen registers it again for the next manager.
            LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        }
    }

    @Test
    public void failedOrCancelledFeedExpansionPublishesAndSavesNothing() throws Exception {
        // Counts feed requests: the first gets a 500, and later ones are held until the cancel has
        // been sent.
        final AtomicInteger requests = new AtomicInteger();
        final CountDownLatch fetching = new CountDownLatch(1);
        final CountDownLatch cancelSent = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which server.getAddress reads back.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (requests.incrementAndGet() == 1) {
                exchange.sendResponseHeaders(500, -1);
            } else {
                // Tells the test the worker is inside the fetch, so CANCEL arrives in the middle
                // of the expansion.
                fetching.countDown();
                try {
                    // Waits at most ten seconds, so the handler thread is never held for longer
                    // than that.
                    cancelSent.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                final byte[] feed = ("<rss><channel><item><title>T</title><enclosure url=\"http://localhost/e.wav\"/>"
                        + "</item></channel></rss>").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, feed.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(feed);
                }
            }
            exchange.close();
        });
        server.start();
        // The feed url is in the podcast's resources: its requests are sent through this server.
        final ProxySelector system = ProxySelector.getDefault();
        // Every connection goes through this proxy, so the server above answers the feed request
        // whatever host the resource url names.
        ProxySelector.setDefault(ProxySelector.of(server.getAddress()));
        try {
            listen(PODCAST);
            final String id = "Podcast27392/playlist_0";
            startExpand(PODCAST, id);
            final Playlist partial = PODCAST.list().get();
            host.settle();
            // The 500 ends the expansion with ERROR_EXPANDING, and the list set before it is kept,
            // not replaced.
            assertEquals(PlaylistStatus.ERROR_EXPANDING, status(PODCAST));
            assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), broadcasts());
            assertSame(partial, PODCAST.list().get());

            startExpand(PODCAST, id);
            final Playlist partial2 = PODCAST.list().get();
            // Handed over without waiting for the worker, which the server holds until CANCEL is in.
            host.handOver();
            assertTrue(fetching.await(10, TimeUnit.SECONDS));
            // CANCEL is handed over while the worker is still held in its fetch.
            host.app.startService(intent(PODCAST, "CANCEL"));
            host.handOver();
            // Released only after the cancel is in, so the feed arrives for an expansion that has
            // already been cancelled.
            cancelSent.countDown();
            host.settle();
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(PODCAST));
            assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts());
            assertSame(partial2, PODCAST.list().get());
            // No file was saved, though SAVE_AFTER_EXPANDING was set.
            assertFalse(host.app.getFileStreamPath(PODCAST.file()).exists());
        } finally {
            ProxySelector.setDefault(system);
            // Counted down again in case the test failed earlier, which releases a handler still
            // waiting; a second countDown on a latch already at zero does nothing.
            cancelSent.countDown();
            server.stop(0);
        }
    }
}
