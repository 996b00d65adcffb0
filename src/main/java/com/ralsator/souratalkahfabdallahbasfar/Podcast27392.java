/*
 * Works with Podcast27392_PlaylistManager in both directions. It starts the manager service with
 * LOAD or EXPAND intents. The manager replies with local broadcasts and leaves its result in the
 * shared playlist, which the activity reads instead of taking it from the broadcast. The receiver
 * is registered only between onStart and onStop. A NOT_LOADED reply starts the expansion, whose
 * saved result is the file the next load reads.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;

/**
 * The podcast's list screen: loads the podcast playlist through Podcast27392_PlaylistManager (the
 * saved file, else the feed expanded from the track arrays), lists its episodes and opens
 * Podcast27392_Episode for the one tapped.
 */
public class Podcast27392 extends AndromoActivity implements PlaylistAdapter.PlaylistItemListener {

    /** Helper to check if the parent activity can be reached **/
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The one file name used by startPlaylistLoad, by the load intent in createPendingIntent and
     * as the save target in expandPlaylist, so all three refer to the same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Podcast27392_playlist.json";

    /** Extras as Podcast27392_PlaylistManager reads them **/
    private static final String EXTRA_FILENAME = "com.sampledev.souratalkahfabdallahbasfar.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.souratalkahfabdallahbasfar.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.sampledev.souratalkahfabdallahbasfar.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.sampledev.souratalkahfabdallahbasfar.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.souratalkahfabdallahbasfar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.souratalkahfabdallahbasfar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.souratalkahfabdallahbasfar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null exactly while registered, so onStart registers only once and onStop unregisters
     * only a registered receiver.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /** Playlist shown **/
    private Playlist playlist;
    /** RecyclerView containing the episodes **/
    protected RecyclerView recyclerView;

    /**
     * Builds the request that plays the track at index of the podcast playlist, as the cache service
     * sends it once the track is downloaded. It names the playlist and carries the intent that loads
     * the saved podcast list, so the service can play it when it holds another list.
     */
    static PendingIntent createPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent playIntent = new Intent("com.ralsator.souratalkahfabdallahbasfar.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TRACK_INDEX", index);
        // Player type 2 is the one Podcast27392_Episode plays with.
        playIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.PLAYER_TYPE", 2);
        // A null playlist leaves PLAYLIST_ID out; the manager prefix and the load intent are still
        // added.
        if (playlist != null) {
            playIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.PLAYLIST_MANAGER_PREFIX", Podcast27392_PlaylistManager.getActionPrefix());
        // An empty title is treated like null and left out.
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TITLE", title);
        }
        Intent loadIntent = Podcast27392_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // The nested PendingIntent gets a fresh code from RequestCodes.next() on every call, so
        // each play request carries its own load PendingIntent.
        playIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        // requestCode comes from the caller; with flags 0, a second call with the same code and an
        // equal intent returns the existing PendingIntent, which keeps the extras of the first.
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must be set before onStart registers the receiver.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast27392_activity_title);

        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes never resize the view itself, so
        // it can skip a full layout for them.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // A list the manager still holds is shown by onStart; otherwise the saved one is loaded, up
        // to a day old, and arrives through playlistReceiver.
        playlist = Podcast27392_PlaylistManager.getSharedPlaylist();
        // The maximum age is sent in milliseconds: DAY_IN_MILLIS is 24 × 60 × 60 × 1000 =
        // 86,400,000.
        if (playlist == null) {
            startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The null check stops a second onStart without an onStop in between from registering
        // twice.
        if (playlistReceiver == null) {
            String prefix = Podcast27392_PlaylistManager.getActionPrefix();
            IntentFilter playlistFilter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
            // An intent matches only if the filter holds all of its categories, so this lets
            // broadcasts sent with CATEGORY_DEFAULT through.
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Also marks the current track again after the episode screen.
        refreshPlaylistView();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    /**
     * The manager answers asynchronously through the broadcasts registered in onStart; nothing is
     * returned here.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent(Podcast27392_PlaylistManager.getActionPrefix() + "action.LOAD", null, this, Podcast27392_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(loadIntent);
    }

    /**
     * Ask the playlist manager to expand the playlist from the podcast's track arrays
     */
    private void expandPlaylist() {
        Intent listIntent = new Intent(Podcast27392_PlaylistManager.getActionPrefix() + "action.EXPAND", null, getApplicationContext(), Podcast27392_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // The fixed id of the expanded list, which createPendingIntent sends as PLAYLIST_ID when
        // it is given this playlist.
        playlistBuilder.id = "Podcast27392/playlist_0";
        playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistBuilder.activityClassName = getClass().getName();
        // Podcast27392_Episode takes over the list the service plays by this part of its name.
        playlistBuilder.activityNameFragment = "Podcast27392";

        // The list is set before startService so it is in place when the request is handled.
        Podcast27392_PlaylistManager.setSharedPlaylist(playlistBuilder.build());

        // Only resource ids go into the intent, not the array contents.
        listIntent.putExtra(EXTRA_FILES_RES_ID, R.array.Podcast27392_track_files);
        listIntent.putExtra(EXTRA_TITLES_RES_ID, R.array.Podcast27392_track_titles);
        listIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast27392_track_descriptions);
        listIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast27392_track_types);
        listIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The expanded list is saved to the same file that startPlaylistLoad reads.
        listIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        // Completion comes back as PLAYLIST_EXPANDED and is handled by the receiver's else branch.
        startService(listIntent);
    }

    private void refreshPlaylistView() {
        // The adapter is created once; later calls only hand it the new list.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The first call creates the adapter with this activity as item listener and no menu
        // listener; playlist may still be null, which shows an empty list until a broadcast
        // delivers one.
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, null, playlist));
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    @Override
    public void onPlaylistItemSelected(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        // TRACK_INDEX is the row's position in the list this screen shows.
        Intent episodeIntent = new Intent(this, Podcast27392_Episode.class);
        episodeIntent.putExtra("TRACK_INDEX", index);
        startActivity(episodeIntent);
    }

    /**
     * An inner class, so it can replace the activity's playlist and refresh its view;
     * LocalBroadcastManager delivers to it on the main thread.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = Podcast27392_PlaylistManager.getActionPrefix();
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // Expand if we couldn't find the list or it has expired
                expandPlaylist();
            } else {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager holds the new list.
                Playlist newPlaylist = Podcast27392_PlaylistManager.getSharedPlaylist();
                // A null shared list leaves the current list and view unchanged.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    refreshPlaylistView();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27392_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // The list has no controls in the toolbar's colours.
    }
}
