/*
 * Drives the podcast settings screen as a user would. The test opens the default play mode list,
 * picks its second entry, checks that the choice is stored and reported, and then leaves through
 * the toolbar's up arrow.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    /** A pick of Download in the preference's dialog is stored, read back by getDefaultPlayMode and shown as the summary. */
    @Test
    public void storesTheDefaultPlayModeAndUpFinishes() {
        // setup runs the activity through create, start and resume, and idling the main looper
        // then runs the work it posted, such as adding the preference fragment.
        final PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing stored yet, the default play mode reads as STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
        final PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        final ListPreference preference = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", String.valueOf(preference.getSummary()));

        final RecyclerView list = fragment.getListView();
        // The first row of the fragment's list is the default play mode preference, and clicking
        // it opens its choice dialog.
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the second entry, Download. The stored value is the enum's name, while the
        // summary shows the entry's label.
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
        assertEquals("DOWNLOAD", preference.getValue());
        assertEquals("Download", String.valueOf(preference.getSummary()));

        final Toolbar toolbar = screen.findViewById(R.id.toolbar);
        View up = null;
        // The toolbar's up arrow is an ImageButton child; the loop keeps the last such child it
        // finds.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                up = toolbar.getChildAt(i);
            }
        }
        assertNotNull("the up arrow is shown", up);
        up.performClick();
        assertTrue(screen.isFinishing());
    }
}
