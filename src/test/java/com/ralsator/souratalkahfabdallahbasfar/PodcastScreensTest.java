/*
 * Runs the podcast list and episode screens against a served feed, with Host launching activities
 * and standing in for the services. Each test opens an episode through a tapped row in the list.
 * It then presses play, pause or menu items and reads back the status text, button visibility,
 * AudioService's playback state and whether AudioCacheService holds a file for the episode's URI.
 * Host.settle runs pending work between a user action and the assertions on its outcome, and
 * Host.advance moves time forward for delayed updates.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Podcast27392 and Podcast27392_Episode driven through their views and menus, with Host playing
 * the services' part and the feed served from stubs/content.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreensTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Storage is marked mounted before Host is created, so anything that checks it while
        // setting up already sees it available.
        Host.serveContent();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
    }

    /** Lists the feed and taps the row of index, returning the episode screen it opens. */
    private Podcast27392_Episode openEpisode(int index) throws Exception {
        // Taps only start an activity, so the started intent is peeked at to check its target and
        // TRACK_INDEX. Host.launchNext then brings that episode screen up.
        final Podcast27392 list = host.launch(Podcast27392.class, new Intent(host.app, Podcast27392.class));
        final RecyclerView recycler = list.findViewById(R.id.recycler);
        recycler.getChildAt(index).performClick();
        final Intent started = shadowOf(host.app).peekNextStartedActivity();
        assertEquals(Podcast27392_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(index, started.getIntExtra("TRACK_INDEX", -1));
        return (Podcast27392_Episode) host.launchNext();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private File cached(String uri) {
        // The path AudioCacheService would use for this URI; whether the file exists tells if the
        // episode was downloaded.
        return new File(host.service(AudioCacheService.class).getFilePath(uri));
    }

    @Test
    public void listsFeedEpisodesAndOpensTappedOne() throws Exception {
        final Podcast27392 list = host.launch(Podcast27392.class, new Intent(host.app, Podcast27392.class));
        final RecyclerView recycler = list.findViewById(R.id.recycler);
        // The feed has three episodes, one row each.
        assertEquals(3, recycler.getAdapter().getItemCount());

        final Podcast27392_Episode episode = openEpisode(1);
        assertEquals("Episode 2: Verses 32 to 74", text(episode, R.id.title_text));
        // Row 1 is the second of three tracks.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("The parable of the two gardens and the story of Moses and Al Khidr.",
                text(episode, R.id.description_text));
    }

    @Test
    public void streamModePlaysRemoteUriAndPauses() throws Exception {
        final Podcast27392_Episode episode = openEpisode(0);
        final AudioService audio = host.service(AudioService.class);
        // Row 0 is the feed's episode3.
        final String uri = "http://localhost:8723/podcast/episode3.wav";

        episode.findViewById(R.id.play).performClick();
        host.settle();
        assertTrue(audio.isPlaying());
        assertTrue(audio.isStreaming());
        assertEquals(uri, audio.getCurrentItem().uri);
        assertEquals("Playing", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        // Streaming plays straight from the remote URI, so no copy is left in the cache folder.
        assertFalse(cached(uri).exists());

        episode.findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(audio.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        // Pausing swaps the buttons back: play shows and pause is gone.
        assertEquals(View.GONE, episode.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void downloadModeDownloadsDeletesAndDownloadsAndPlays() throws Exception {
        // As PodcastPreferencesFragment's list stores it
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        final Podcast27392_Episode episode = openEpisode(1);
        final AudioService audio = host.service(AudioService.class);
        final AudioCacheService cache = host.service(AudioCacheService.class);
        final String uri = "http://localhost:8723/podcast/episode2.wav";

        // Play in the download mode fetches the episode into the cache folder instead of streaming
        episode.findViewById(R.id.play).performClick();
        host.settle();
        assertTrue(cache.isDownloaded(uri));
        // The cached file must match the served stub's size byte for byte.
        assertEquals(new File("stubs/content/podcast/episode2.wav").length(), cached(uri).length());
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertFalse(audio.isStreaming());
        assertTrue(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());

        // Delete from the options menu: the file goes and the item is back to not downloaded
        assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(R.id.delete)));
        host.settle();
        assertFalse(cached(uri).exists());
        assertFalse(cache.isDownloaded(uri));
        assertEquals("Deleted", text(episode, R.id.status_text));
        // The Deleted status is temporary; 4500 ms on, it has been replaced by the ready state.
        host.advance(4500);
        assertEquals("", text(episode, R.id.status_text)); // READY shows no text

        // Download & Play: the request of Podcast27392.createPendingIntent plays the downloaded file
        assertTrue(episode.onContextItemSelected(new RoboMenuItem(11)));
        host.settle();
        assertTrue(cached(uri).exists());
        assertTrue(audio.isPlaying());
        // Playback comes from the freshly downloaded local file, not a stream.
        assertTrue(audio.isLocalPlayback());
        assertEquals(uri, audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }
}
