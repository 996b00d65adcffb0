/*
 * Drives AudioService through start intents built as the screens build them, and checks what it
 * reports on its local broadcasts, with Host delivering each intent and running the main looper
 * and the clock. setUp registers one receiver for all five player broadcasts and collects them in
 * sent. A create listener records every ShadowMediaPlayer, so tests can count players and read the
 * last data source. Each send call hands over the four-track list again, resets retry and
 * completion state and clears sent, so each assertion sees only what the latest request caused.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** AudioService driven by the intents and broadcasts the screens use, with Host playing Android's part. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for actions, broadcasts and extras; names are built as P + kind + name, e.g. P +
     * "broadcast.ERROR".
     */
    private static final String P = "com.ralsator.souratalkahfabdallahbasfar.";
    /**
     * Every broadcast the receiver listens to; a name left out here never reaches sent, so
     * assertions on it would see an empty list.
     */
    private static final String[] BROADCASTS = {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"};

    private Host host;
    private AudioService service;
    private Playlist playlist;
    /**
     * Broadcasts received since the last send; tests also clear it before advancing the clock.
     */
    private final List<Intent> sent = new ArrayList<>();
    /**
     * Every shadow player created, in creation order, filled by the create listener set in setUp;
     * its size counts how many MediaPlayers the service built.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };

    @Before
    public void setUp() {
        host = new Host();
        service = host.service(AudioService.class);
        // Registered before any request, so even the first player the service creates is recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        final IntentFilter filter = new IntentFilter();
        for (String name : BROADCASTS) {
            filter.addAction(P + "broadcast." + name);
        }
        // Broadcasts carrying CATEGORY_DEFAULT only match a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        // As Audio221150 builds its fixed list: two remote tracks, an asset, a live stream
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "Audio221150/playlist_0";
        builder.loadArrays(host.app, R.array.Audio221150_track_files, R.array.Audio221150_track_titles,
                R.array.Audio221150_track_descriptions, R.array.Audio221150_track_types);
        builder.activityClassName = Audio221150.class.getName();
        playlist = builder.build();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // Empties the cache map that sourceIsDownloadedFileAssetOrRemoteUri fills, so later tests
        // don't find a track marked as downloaded.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /** Hands the list over and sends a request as Audio221150.playTrack does. */
    private void send(String action, Integer track, String extra, int value) {
        // The list, retry count and completed flag are set before every request, so each request
        // starts from the same state whatever the previous step left.
        service.setPlaylist(playlist);
        service.retryCount = 0;
        service.setCompleted(false);
        final Intent intent = new Intent(P + "audio.action." + action, null, host.app, AudioService.class);
        // TRACK_INDEX is left out for PAUSE, NEXT, PREVIOUS and STOP, which act on the current
        // track.
        if (track != null) {
            intent.putExtra(P + "extra.TRACK_INDEX", (int) track);
        }
        if (extra != null) {
            intent.putExtra(P + "extra." + extra, value);
        }
        // Cleared just before the start, so the list holds only broadcasts from this request and
        // what it sets off while settling.
        sent.clear();
        host.app.startService(intent);
        // settle runs the request and everything it posts, so states such as Preparing and Playing
        // have already been broadcast when send returns.
        host.settle();
    }

    /**
     * Returns the named extra of each matching broadcast in arrival order, as text through
     * String.valueOf: an int extra compares with "2", and a missing extra shows as "null".
     */
    private List<String> sent(String broadcast, String extra) {
        final List<String> values = new ArrayList<>();
        for (Intent intent : sent) {
            if (intent.getAction().equals(P + "broadcast." + broadcast)) {
                values.add(String.valueOf(intent.getExtras().get(P + "extra." + extra)));
            }
        }
        return values;
    }

    private DataSource source() {
        // The newest player is the one the last request built; with no player at all, get(-1)
        // throws IndexOutOfBoundsException.
        return players.get(players.size() - 1).getDataSource();
    }

    @Test
    public void playPauseNextAndStopThroughIntents() {
        // The first PLAY of track 0 broadcasts Preparing, then Playing, and both carry the player
        // type 2 sent here; there is one TRACK_CHANGED.
        send("PLAY", 0, "PLAYER_TYPE", 2);
        assertEquals(List.of("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
        assertEquals(List.of("2", "2"), sent("STATE_CHANGED", "PLAYER_TYPE"));
        assertEquals(List.of("0"), sent("TRACK_CHANGED", "TRACK_INDEX"));
        assertEquals(List.of("Sourat Al Kahf - Part 1"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying());
        assertEquals(playlist.getUri(0), service.getCurrentItem().uri);

        // The track already playing is not started again; SEEK_TO moves in it and is broadcast
        send("PLAY", 0, "SEEK_TO", 1000);
        assertEquals(List.of("1000"), sent("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(List.of(playlist.getUri(0)), sent("POSITION_CHANGED", "FILE"));
        assertEquals(List.of(), sent("TRACK_CHANGED", "TRACK_INDEX"));
        assertEquals(1, players.size());
        assertEquals(1000, service.getCurrentPosition());

        send("PAUSE", null, null, 0);
        assertEquals(List.of("Paused"), sent("STATE_CHANGED", "STATE"));
        assertTrue(service.isPaused());
        assertFalse(service.isPlaying());
        // 5000 ms is past the 3000 ms length every source reports, so a running track would have
        // ended here; the position stays 1000.
        host.advance(5000);
        assertTrue("a paused track does not run on to its end", service.isPaused());
        assertEquals(1000, service.getCurrentPosition());

        // PLAY of the paused track resumes it where it was
        send("PLAY", 0, null, 0);
        assertEquals(List.of("Playing"), sent("STATE_CHANGED", "STATE"));
        assertEquals(1, players.size());

        // NEXT builds a second player, and the final count of 2 relies on it.
        send("NEXT", null, null, 0);
        assertEquals(List.of("1"), sent("TRACK_CHANGED", "TRACK_INDEX"));
        assertEquals(List.of("Sourat Al Kahf - Part 2"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(List.of("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
        assertEquals(playlist.getUri(1), service.getCurrentItem().uri);

        send("STOP", null, null, 0);
        assertEquals(List.of("Stopped"), sent("STATE_CHANGED", "STATE"));
        assertTrue(service.isStopped());
        // STOP also ends the service through stopSelf.
        assertTrue(shadowOf(service).isStoppedBySelf());

        // A stopped player only moves its index on NEXT and PREVIOUS
        send("NEXT", null, null, 0);
        assertEquals(List.of("2"), sent("TRACK_CHANGED", "TRACK_INDEX"));
        send("PREVIOUS", null, null, 0);
        assertEquals(List.of("1"), sent("TRACK_CHANGED", "TRACK_INDEX"));
        // No state broadcast and still two players: moving the index while stopped prepares
        // nothing.
        assertEquals(List.of(), sent("STATE_CHANGED", "STATE"));
        assertEquals(2, players.size());
    }

    @Test
    public void endOfTrackFollowsRepeatAndShuffleModes() {
        // OFF: on to the next track, and stopped after the last one
        send("PLAY", 2, null, 0);
        sent.clear();
        host.advance(3100);
        assertEquals(List.of("3"), sent("TRACK_CHANGED", "TRACK_INDEX"));
        assertTrue(service.isPlaying());
        sent.clear();
        // Track 3 is the last of four, so with OFF playback ends with Stopped and no
        // TRACK_CHANGED.
        host.advance(3100);
        assertEquals(List.of("Stopped"), sent("STATE_CHANGED", "STATE"));
        assertEquals(List.of(), sent("TRACK_CHANGED", "TRACK_INDEX"));

        // ONE_TRACK: the same track again from its start
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send("PLAY", 1, null, 0);
        sent.clear();
        host.advance(3100);
        assertEquals(List.of("1"), sent("TRACK_CHANGED", "TRACK_INDEX"));
        assertTrue(service.isPlaying());
        // 100 = 3100 ms advanced minus the 3000 ms first run, which shows the restart began at 0.
        assertEquals(100, service.getCurrentPosition());

        // ALL_TRACKS: from the last track back to the first
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send("PLAY", 3, null, 0);
        sent.clear();
        host.advance(3100);
        assertEquals(List.of("0"), sent("TRACK_CHANGED", "TRACK_INDEX"));

        // SHUFFLE: the next track of the shuffle order
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // In the order [2, 0, 3, 1] the entry after track 0 is 3, the index expected below.
        playlist.shuffleOrder = new ArrayList<>(List.of(2, 0, 3, 1));
        send("PLAY", 0, null, 0);
        sent.clear();
        host.advance(3100);
        assertEquals(List.of("3"), sent("TRACK_CHANGED", "TRACK_INDEX"));
        assertTrue(service.isPlaying());
    }

    @Test
    public void sourceIsDownloadedFileAssetOrRemoteUri() throws IOException {
        // The downloaded file when the screens' cache map has one
        final AudioCacheService cache = host.service(AudioCacheService.class);
        cache.switchFile("audio_cache.dat");
        host.settle();
        cache.setItemDownloaded(playlist.getUri(0), true);
        send("PLAY", 0, null, 0);
        // Track 0, marked as downloaded, plays from the cache's file path and counts as local
        // playback, not streaming.
        assertEquals(DataSource.toDataSource(cache.getFilePath(playlist.getUri(0))), source());
        assertTrue(service.isLocalPlayback());
        assertFalse(service.isStreaming());

        // Else the remote uri
        send("PLAY", 1, null, 0);
        assertEquals(DataSource.toDataSource(playlist.getUri(1)), source());
        assertTrue(service.isStreaming());

        // The asset of an ASSET item (the list has no folder: the uri is the asset path)
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        send("PLAY", 2, null, 0);
        try (AssetFileDescriptor asset = host.app.getAssets().openFd("kahf_part3.wav")) {
            assertEquals(DataSource.toDataSource("fd@" + asset.getStartOffset()), source());
        }
        assertTrue(service.isPlaying());
        assertTrue(service.isLocalPlayback());
    }

    @Test
    public void failingSourceIsRetriedThenReportsError() {
        // Fails twice, then prepares: played, with the retries counted and then reset
        final int[] failures = {2};
        // failures counts down once per source prepared: the first two players get no media info
        // and fail, and the third gets 3000 ms and plays, so three players are built.
        ShadowMediaPlayer.setMediaInfoProvider(source -> failures[0]-- > 0 ? null : new ShadowMediaPlayer.MediaInfo(3000, 0));
        send("PLAY", 1, null, 0);
        assertEquals(3, players.size());
        assertTrue(service.isPlaying());
        // retryCount is back to 0 once a retry succeeds.
        assertEquals(0, service.retryCount);
        assertEquals(List.of(), sent("ERROR", "ERROR_MESSAGE"));

        // Never prepares: tried once and retried three times, then stopped with ERROR
        players.clear();
        // Every data source set to track 0's uri throws, so each attempt fails: one try plus three
        // retries makes four players, then ERROR carries the track title in its message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(0)), new IOException("refused"));
        send("PLAY", 0, null, 0);
        assertEquals(4, players.size());
        assertTrue(service.isStopped());
        assertEquals(List.of(host.app.getString(R.string.error_message, "Sourat Al Kahf - Part 1")),
                sent("ERROR", "ERROR_MESSAGE"));
    }

    @Test
    public void playRequestForUnheldListPlaysOnceItsManagerLoadsIt() throws Exception {
        // The podcast list in the file its manager saves it to; the service holds no list
        playlist.id = "Podcast27392/playlist_0";
        // Written under the podcast manager's file name so that manager can load it; the service
        // itself holds no list yet.
        new Playlist.PlaylistFile(playlist).write(host.app, "Podcast27392_playlist.json");
        assertNull(service.getPlaylist());

        // "Download and play": the request Podcast27392 builds, sent once the download is done
        final PendingIntent play = Podcast27392.createPendingIntent(host.app, playlist, 1, "Episode two", 7);
        play.send();
        host.settle();

        assertEquals("Podcast27392/playlist_0", service.getPlaylist().id);
        assertEquals(playlist.getUri(1), service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        // The text from the request is broadcast first, then the track's own title once it plays.
        assertEquals(List.of("Episode two", "Sourat Al Kahf - Part 2"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(List.of("2", "2"), sent("STATE_CHANGED", "PLAYER_TYPE"));
    }
}
