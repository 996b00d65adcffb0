/*
 * Drives the Audio221150 screen the way a user would, through list rows, long-press context menus,
 * the toolbar menu and the playback indicators. It checks the effects on AudioService, shares,
 * dialogs and stored settings. Each test gets a new Host in setUp, and launch starts the screen in
 * it. settle or advance lets queued work and playback time run before the assertions. Rows are
 * picked by child index of the RecyclerView, so row 3 is the fourth laid-out row, which these
 * tests treat as the live stream.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Audio221150 driven through its own views, menus and the services Host runs for it. */
@RunWith(RobolectricTestRunner.class)
public class Audio221150Test {
    /**
     * Must equal the uri the screen uses for the first track, because both the share text and the
     * metadata registered with ShadowMediaMetadataRetriever are matched against it exactly.
     */
    private static final String PART1 = "http://localhost:8723/audio/kahf_part1.wav";

    private Host host;

    @Before
    public void setUp() {
        // A new Host for every test keeps services and their state from carrying over between
        // tests.
        host = new Host();
    }

    private Audio221150 launch() {
        return host.launch(Audio221150.class, new Intent(host.app, Audio221150.class));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Menu optionsMenu(Activity activity) {
        // The menu items live on the toolbar, so its Menu is used instead of the activity's
        // options menu.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Long-presses a row and picks the context menu entry with the given title. */
    private void chooseFromRow(Activity activity, int row, int titleRes) {
        final RecyclerView list = activity.findViewById(R.id.recycler);
        // performLongClick returns false when nothing handled the press, so the assertion fails
        // early if the row offers no context menu.
        assertTrue(list.getChildAt(row).performLongClick());
        final ShadowAlertDialog menu = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        final Adapter items = menu.getAdapter();
        // Entries are matched by their displayed title, resolved from the string resource, so the
        // match follows the current locale.
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(activity.getString(titleRes))) {
                menu.clickOnItem(i);
                // settle lets the work started by the choice finish before the caller checks its
                // result.
                host.settle();
                return;
            }
        }
        // Reached only when no entry has the wanted title.
        throw new AssertionError("no menu entry " + activity.getString(titleRes));
    }

    @Test
    public void listsPlaysAndSharesTracks() {
        final Audio221150 activity = launch();
        final RecyclerView list = activity.findViewById(R.id.recycler);
        final String[] titles = activity.getResources().getStringArray(R.array.Audio221150_track_titles);
        // Every track row must be laid out at once on the default screen size for the child count
        // to equal the number of titles.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        // Before any tap nothing is playing, so the no_track text shows.
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));

        // A row's menu shares its track's label
        chooseFromRow(activity, 0, R.string.audio_context_menu_share);
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // Here the title and the uri together form one argument of listening_to, joined by a
        // space.
        assertEquals(activity.getString(R.string.listening_to, titles[0] + " " + PART1), share.getStringExtra(Intent.EXTRA_TEXT));

        list.getChildAt(1).performClick();
        host.settle();
        assertTrue(host.service(AudioService.class).isPlaying());
        assertEquals(titles[1], text(activity, R.id.track_title));
        // The tapped track's duration lies between 3000 and 3999 ms, which formatTime shows as
        // 0:03.
        assertEquals("0:03", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // The row of the playing track is marked activated.
        assertTrue(list.getChildAt(1).isActivated());
        host.advance(1000);
        // One second of advanced time moves the position text to 0:01.
        assertEquals("0:01", text(activity, R.id.time_current));

        // The options menu shares what is playing
        assertTrue(optionsMenu(activity).performIdentifierAction(R.id.share, 0));
        share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Unlike the row share, only the title fills listening_to, and the playing track's uri is
        // appended after a space.
        assertEquals(activity.getString(R.string.listening_to, titles[1]) + " http://localhost:8723/audio/kahf_part2.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatModesAreKeptAfterRestart() {
        final Audio221150 activity = launch();
        final AudioService service = host.service(AudioService.class);
        // Each tap is checked at once against the bound service, so the order of taps matters: the
        // repeat indicator steps from OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        final View repeat = activity.findViewById(R.id.indicator_repeat);
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        // The menu item sets ALL_TRACKS directly instead of stepping through the cycle.
        assertTrue(optionsMenu(activity).performIdentifierAction(R.id.repeat_mode_all, 0));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // A new process: new services, the same stored settings
        host = new Host();
        final Audio221150 restarted = launch();
        final AudioService newService = host.service(AudioService.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, newService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, newService.getRepeatMode());
        final Menu menu = optionsMenu(restarted);
        // The checked menu items follow the restored modes.
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void showsTrackMetadataAndStreamStatistics() throws Exception {
        // Content is served and metadata registered before launch, so both are ready when the
        // screen asks for them.
        Host.serveContent();
        ShadowMediaMetadataRetriever.addMetadata(PART1, MediaMetadataRetriever.METADATA_KEY_TITLE, "Al Kahf 1");
        ShadowMediaMetadataRetriever.addMetadata(PART1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Abdallah Basfar");
        ShadowMediaMetadataRetriever.addMetadata(PART1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        final Audio221150 activity = launch();

        chooseFromRow(activity, 0, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Al Kahf 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Abdallah Basfar", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2001", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        // No album was registered, so the album line is hidden; a track that is not the live
        // stream shows no statistics.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // The description comes from the resource array at the row's index.
        assertEquals(activity.getResources().getStringArray(R.array.Audio221150_track_descriptions)[0],
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());

        // The live stream shows its server's statistics (stubs/content/7.html); a new screen, as
        // Robolectric prepares an activity's managed dialog only once
        chooseFromRow(launch(), 3, R.string.audio_context_menu_track_info);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Live recitation radio\n\nSourat Al Kahf - live",
                ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        // The listener counts, peak, maximum and bitrate from the statistics read are each
        // expected on a line of their own.
        assertEquals("Stream is online\nListeners: 3 (3 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
                ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString());
        // The live stream's dialog has no artist line.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void setsRingtoneAfterWriteSettingsPermission() throws Exception {
        Host.serveContent();
        // External storage is mounted and write access is granted, but the write-settings app op
        // is denied, so setting a ringtone must first ask for that permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        final MediaStoreStandIn mediaStore = new MediaStoreStandIn();
        // Inserts into the media store now reach MediaStoreStandIn, which keeps the inserted
        // values and the uri it answered with.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        final List<String> results = new ArrayList<>();
        final IntentFilter filter = new IntentFilter("com.ralsator.souratalkahfabdallahbasfar.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.ralsator.souratalkahfabdallahbasfar.SetRingtoneService.ERROR");
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so CATEGORY_DEFAULT is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        final Audio221150 activity = launch();

        // Without the settings permission the user is sent to grant it first
        chooseFromRow(activity, 0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle after the confirm button is pressed lets the screen start the settings request
        // that is checked next.
        host.settle();
        final Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Nothing has been set while the permission is missing.
        assertTrue(results.isEmpty());

        // Allowing the op and then delivering RESULT_OK for the settings request lets the screen
        // carry on with the ringtone request.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle();
        assertEquals(1, results.size());
        assertEquals("com.ralsator.souratalkahfabdallahbasfar.SetRingtoneService.RINGTONE_SET", results.get(0));
        final File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "kahf_part1.wav");
        // The copy in the public Ringtones directory must have the full length of the served
        // source file.
        assertEquals(new File("stubs/content/audio/kahf_part1.wav").length(), copy.length());
        assertEquals(copy.getAbsolutePath(), mediaStore.inserted.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(mediaStore.inserted.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // The default ringtone must point to the uri the media store answered with, which has id
        // 1.
        assertEquals(mediaStore.uri, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

        // A live stream can't be a ringtone
        chooseFromRow(activity, 3, R.string.audio_context_menu_ringtone);
        // Row 3, the live stream, is refused with a toast.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        // No new broadcast is sent, so the count stays at the one from the first track.
        assertEquals(1, results.size());
    }

    /** Android's media store as it takes a file path from an app built for API 28. */
    private static final class MediaStoreStandIn extends ContentProvider {
        /**
         * Values of the last insert; null until insert has run.
         */
        ContentValues inserted;
        Uri uri;

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // Answers with the MIME type of the last inserted row.
            return inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Every insert answers with id 1 appended to the uri it was given, and the uri is
            // stored so it can be compared with the default ringtone.
            return this.uri = ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
