/*
 * Runs playlist work on the single background thread of an IntentService. Load requests read a
 * playlist file, expand requests rebuild the current in-memory playlist with tracks from
 * string-array resources, and save requests write the current playlist to a file. Each step
 * records a PlaylistStatus in a field and in private SharedPreferences, so the static query
 * helpers can report progress from any context without holding the service. Results go out as
 * local broadcasts, and a loaded or expanded playlist is kept in a static field that callers read.
 * A cancel intent takes effect on arrival in onStartCommand, which flags the file handler and
 * builder the worker thread is using.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio221150_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.ralsator.souratalkahfabdallahbasfar.Audio221150.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ralsator.souratalkahfabdallahbasfar.Audio221150.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ralsator.souratalkahfabdallahbasfar.Audio221150.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ralsator.souratalkahfabdallahbasfar.Audio221150.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.ralsator.souratalkahfabdallahbasfar.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.ralsator.souratalkahfabdallahbasfar.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ralsator.souratalkahfabdallahbasfar.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ralsator.souratalkahfabdallahbasfar.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralsator.souratalkahfabdallahbasfar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralsator.souratalkahfabdallahbasfar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralsator.souratalkahfabdallahbasfar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Every outgoing broadcast action is built from this prefix, and getActionPrefix exposes it so
     * receivers can match those actions.
     */
    private static final String ACTION_PREFIX = "com.ralsator.souratalkahfabdallahbasfar.Audio221150.PlaylistManager."; // for local broadcast
    private static final String SHARED_PREFS_NAME = "com.ralsator.souratalkahfabdallahbasfar.Audio221150.PlaylistManager";
    private static final String SP_STATUS_KEY = "STATUS";

    /**
     * Extras attached to outgoing broadcasts, so receivers can tell which playlist or which
     * failure status a broadcast refers to.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.ralsator.souratalkahfabdallahbasfar.PlaylistManager.extra.PLAYLIST_ID", EXTRA_STATUS = "com.ralsator.souratalkahfabdallahbasfar.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance and outlives a destroyed service in the same
     * process; hasPlaylist and getCurrentPlaylist read it directly.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onStartCommand on the main thread and read in onHandleIntent on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy, on the main thread, can
     * flag the read, write or build the worker is running.
     */
    private volatile Playlist.PlaylistFile fileHandler;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * In-memory copy of the status; setStatus also mirrors it into SharedPreferences, which is
     * what the static helpers read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio221150_PlaylistManager() {
        super("Audio221150_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is read;
     * an intent without this extra would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio221150_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, too old, or when the handler reports
     * cancelled or done; the outcome is recorded through setStatus.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        fileHandler = new Playlist.PlaylistFile();
        if (fileHandler == null) {
            return playlist;
        }
        try {
            final long start = System.currentTimeMillis();
            fileHandler.open(this, filename);

            // If the handler ends up cancelled or done, nothing is read and the status keeps
            // whatever the caller last set.
            if (!fileHandler.isCancelled() && !fileHandler.isDone()) {
                // Example: with maxAge one day (86,400,000 ms) and a file timestamp two days
                // before start, age is 172,800,000, which exceeds maxAge, so the status becomes
                // STALE and null is returned. A negative age, meaning a timestamp later than
                // start, is treated as stale too.
                final long age = start - fileHandler.timestamp;
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                } else {
                    playlist = fileHandler.read(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status from preferences rather than from a service instance, so it works from any
     * component; with no stored value it reports UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences pref = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(SP_STATUS_KEY)) {
            // The stored string must be a PlaylistStatus constant name, which holds because
            // writeStatusPref only stores name() values; any other string would make valueOf
            // throw.
            status = PlaylistStatus.valueOf(pref.getString(SP_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reports ERROR_SAVING and an error broadcast when the playlist is null, the filename is null
     * or empty, or the write throws; only a completed write gives SAVED and a saved broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING also tells onDestroy not to flag this handler as cancelled while the write is
            // in progress.
            setStatus(PlaylistStatus.SAVING);

            fileHandler = new Playlist.PlaylistFile(playlist);
            if (fileHandler == null) {
                return;
            }
            try {
                fileHandler.write(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field and the stored preference stay equal.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatusPref(SP_STATUS_KEY, status);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPref(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences pref = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (pref == null) {
            return;
        }

        final SharedPreferences.Editor edit = pref.edit();
        if (edit == null) {
            return;
        }

        edit.putString(key, playlistStatus.name());
        // commit writes synchronously, so a readStatus call made after setStatus returns already
        // sees the new value.
        edit.commit();
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers which kind of failure this error broadcast
        // reports, such as ERROR_SAVING or CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers compare only the persisted status; hasPlaylist is the exception and checks
     * only the static playlist, ignoring its context.
     */
    static boolean isSaved(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.SAVED;
    }

    static boolean hasPlaylist(final ContextWrapper context) {
        return currentPlaylist != null;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here so every broadcast sent from onHandleIntent has a manager to use.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress read is flagged cancelled, but not while SAVING, so a write already
        // started is left to finish.
        if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isRunning() || fileHandler.isPending())) {
            fileHandler.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each action sets its starting status first, so the static helpers report LOADING,
            // EXPANDING or SAVING while the work runs.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the max age defaults to one day; createLoadIntent always
                // passes 0, which skips the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

                // Rejected before any file access; the error broadcast carries ERROR_LOADING and
                // the null or empty filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);

                // This runs before the result is published, so a cancel request, or a handler or
                // builder reporting cancelled, drops a playlist that may already have been read.
                if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        // Notify receivers that the playlist has been loaded
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static field is set before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status extra says why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING, or LOADING if the handler was already done.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion works on whatever playlist a previous load or expand stored; with
                // none, it fails at once with ERROR_EXPANDING.
                final Playlist partialPlaylist = currentPlaylist;
                if (partialPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = partialPlaylist.id;

                // All four resource ids must be supplied, because 0 is not a valid resource id and
                // getStringArray would throw Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty filename. A null filename passes this
                // test, so with the flag set savePlaylist is reached and reports ERROR_SAVING.
                final boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checks a cancel that arrived before building starts; a cancel during building is
                // caught by the builder check further down.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, partialPlaylist.id);
                    return;
                } else if (partialPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        playlistBuilder = new Playlist.PlaylistBuilder(partialPlaylist.id, partialPlaylist.title);
                        if (playlistBuilder != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The builder starts from the partial playlist's id and title and
                            // copies its description, subtitle, track types and metadata, so only
                            // the track list comes from the resources.
                            final Playlist.PlaylistBuilder builder = playlistBuilder;
                            builder.description = partialPlaylist.description;
                            builder.subtitle = partialPlaylist.subtitle;
                            builder.trackTypes = partialPlaylist.trackTypes;
                            builder.metadata = partialPlaylist.metadata;
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A builder cancelled while building has its expanded playlist discarded.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist, so a play request waiting for
                    // this list starts on the full track list.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        // Notify receivers that the playlist has been expanded
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving happens after the expanded broadcast, so receivers learn of the new
                    // playlist before its SAVING and SAVED or ERROR_SAVING states.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; with no current playlist it ends in
                // ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the cancel intent arrives, not after the queued work
        // ahead of it, so a load or expand in progress can be flagged mid-run.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileHandler != null) {
                fileHandler.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }

            // Stops the service, which leads to onDestroy and its own cancellation checks.
            stopSelf();
        }

        // The cancel intent is still queued by the superclass; onHandleIntent takes no action for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
