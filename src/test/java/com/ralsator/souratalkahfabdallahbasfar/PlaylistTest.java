/*
 * Checks Playlist, its builder, AudioItem and PlaylistFile against fixed inputs. Each test builds
 * its list either from four tracks in the app's resource arrays or from a feed served over a local
 * HTTP server. It then drives the list through setCurrentIndex, moveToNext and moveToPrevious and
 * asserts where the index lands. The helpers called describe turn a playlist or item into plain
 * strings, so a saved-and-read or parcelled copy can be compared with the original field by field
 * through List.equals.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The playlist model: a feed expanded into episodes, the advance under each repeat and shuffle
 * mode, and a saved list read back whole.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The Robolectric application serves both the resource arrays read by fourTracks and the
     * storage that PlaylistFile writes to and reads from.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Audio221150's four tracks. */
    private Playlist fourTracks() {
        // loadArrays pairs the four arrays entry by entry, giving the four items with indices 0 to
        // 3 that the advance tests step through.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).loadArrays(context,
                R.array.Audio221150_track_files, R.array.Audio221150_track_titles,
                R.array.Audio221150_track_descriptions, R.array.Audio221150_track_types);
        // An id is set because describe(Playlist) includes it, so the save-and-read test also
        // checks that the id comes back.
        builder.id = "Audio221150/playlist_0";
        return builder.build();
    }

    /**
     * Lists every AudioItem field that the feed and parcel tests assert on, in a fixed order; an
     * absent field shows as the string null.
     */
    private static String describe(AudioItem item) {
        return Arrays.asList(item.uri, item.title, item.description, item.artist, item.album, item.year, item.author,
                item.published, item.duration, item.type).toString();
    }

    private static List<String> describe(Playlist list) {
        // The current index and shuffle order are included, so the saved-list test also proves
        // that playback position and shuffle state survive a write and a read.
        final List<String> fields = new ArrayList<>(Arrays.asList(list.id, list.title, list.folder, list.activityClassName,
                String.valueOf(list.repeatMode), String.valueOf(list.shuffleMode), String.valueOf(list.getCurrentIndex()),
                String.valueOf(list.shuffleOrder)));
        for (AudioItem item : list.items) {
            fields.add(describe(item));
        }
        return fields;
    }

    @Test
    public void feedEntryExpandsIntoItsEpisodesBesideFixedEntries() throws Exception {
        // Three items: one with every field, one with no enclosure, and one with only a title,
        // date, bare-seconds duration and an untyped enclosure, so each parsing case shows in the
        // result.
        final byte[] feed = ("<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>Feed</title><itunes:author>Channel Reader</itunes:author>"
                + "<item><title>Second</title><description>Two</description><itunes:author>Guest</itunes:author>"
                + "<pubDate>Fri, 08 Mar 2024 08:00:00 +0000</pubDate><itunes:duration>1:02:03</itunes:duration>"
                + "<enclosure url=\"http://localhost/2.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Notes only</title></item>"
                + "<item><title>First</title><pubDate>Fri, 01 Mar 2024 08:00:00 +0000</pubDate>"
                + "<itunes:duration>95</itunes:duration><enclosure url=\"http://localhost/1.mp3\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back from getAddress when the URL
        // is built.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // The exact body length is sent, and closing the stream in try-with-resources ends the
            // response.
            exchange.sendResponseHeaders(200, feed.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(feed);
            }
        });
        server.start();
        try {
            final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
            // Entries given to addTracks are not fetched yet, so the builder reports pending until
            // build runs.
            final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p", "Podcast");
            assertTrue(builder.isPending());
            final Playlist list = builder.addTracks(new String[] {"intro.wav", url}, new String[] {"Intro", "Feed"},
                    new String[] {"", ""}, new String[] {"ASSET", "PODCAST"}).build();
            // isDone is already true right after build returns, which shows build waits for the
            // feed to be fetched and parsed.
            assertTrue(builder.isDone());
            final List<String> items = new ArrayList<>();
            for (AudioItem item : list.items) {
                items.add(describe(item));
            }
            // The ASSET entry stays as given, and the feed entry is replaced by its episodes in
            // feed order. The item without an enclosure is dropped. 1:02:03 becomes 3723 seconds
            // (3600 + 120 + 3), while 95 stays 95. First has no author of its own, so it takes the
            // channel's author.
            assertEquals(Arrays.asList(
                    describe(new AudioItem("intro.wav", "Intro", "", AudioItem.TrackType.ASSET)),
                    "[http://localhost/2.mp3, Second, Two, null, null, null, Guest, Fri, 08 Mar 2024 08:00:00 +0000, 3723, AUDIO]",
                    "[http://localhost/1.mp3, First, null, null, null, null, Channel Reader, Fri, 01 Mar 2024 08:00:00 +0000, 95, AUDIO]"),
                    items);
        } finally {
            // The server is stopped in finally so that a failed assertion doesn't leave its thread
            // running into other tests.
            server.stop(0);
        }
    }

    @Test
    public void advanceStopsWrapsOrStaysByRepeatMode() {
        final Playlist list = fourTracks();
        // Under the default repeat mode, moving past either end returns false and leaves the index
        // where it was: 3 stays 3, and 0 stays 0.
        list.setCurrentIndex(2);
        assertTrue(list.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(3, list.getCurrentIndex());
        assertFalse(list.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(3, list.getCurrentIndex());
        list.setCurrentIndex(0);
        assertFalse(list.moveToPrevious());
        assertEquals(0, list.getCurrentIndex());

        // ALL_TRACKS wraps in both directions: previous from 0 goes to 3, and next from 3 goes to
        // 0.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.moveToPrevious());
        assertEquals(3, list.getCurrentIndex());
        assertTrue(list.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());

        // ONE_TRACK makes an automatic advance replay the current track, while a manual one still
        // moves on from 0 to 1.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.moveToNext(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void shuffledAdvanceFollowsShuffleOrder() {
        final Playlist list = fourTracks();
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Once shuffled, moves follow positions in shuffleOrder rather than list indices.
        list.shuffleOrder = Arrays.asList(2, 0, 3, 1);
        final List<Integer> visited = new ArrayList<>();
        // Starting fresh, the first automatic advance lands on shuffleOrder's first entry. The
        // loop ends when the advance past the last entry returns false, leaving the index on 1.
        while (list.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
            visited.add(list.getCurrentIndex());
        }
        assertEquals(Arrays.asList(2, 0, 3, 1), visited);
        // Previous from index 1, the last position in the order, goes back to the entry before it,
        // which is 3.
        assertTrue(list.moveToPrevious());
        assertEquals(3, list.getCurrentIndex());
        list.setCurrentIndex(1);
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, a manual next from the last position wraps to the first entry of the
        // order, which is 2.
        assertTrue(list.moveToNext(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, list.getCurrentIndex());

        // The new order is random, so only its contents are checked: after sorting it must be
        // exactly 0 to 3, each index once.
        list.shuffle();
        final List<Integer> order = new ArrayList<>(list.shuffleOrder);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2, 3), order);
    }

    @Test
    public void savedListAndParcelledItemReadBackAsWritten() throws Exception {
        final Playlist list = fourTracks();
        list.title = "Sourat Al Kahf";
        list.folder = "audio";
        list.activityClassName = Audio221150.class.getName();
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffleOrder = Arrays.asList(3, 1, 0, 2);
        list.setCurrentIndex(2);
        final AudioItem item = list.getItem(1);
        item.artist = "Abdallah Basfar";
        item.album = "Al Kahf";
        item.year = "2001";
        item.author = "Basfar";
        item.published = "Fri, 01 Mar 2024 08:00:00 +0000";
        item.duration = 95;

        // Taken before the write, this bounds the timestamp PlaylistFile records.
        final long before = System.currentTimeMillis();
        // Writing and reading go through separate PlaylistFile objects, so nothing held in memory
        // can make the comparison pass.
        new Playlist.PlaylistFile(list).write(context, "saved.json");
        final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(context, "saved.json");
        final Playlist read = file.read(context);
        assertNotSame(list, read);
        assertEquals(describe(list), describe(read));
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());

        final Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The read must start where the write began, so the position is rewound first.
        parcel.setDataPosition(0);
        final AudioItem unparcelled = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertEquals(describe(item), describe(unparcelled));
    }
}
