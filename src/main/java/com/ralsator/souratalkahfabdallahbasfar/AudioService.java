/*
 * Plays a playlist's tracks with one MediaPlayer at a time and reports every change as a local
 * broadcast. Play, pause, stop, next and previous arrive as start intents. A play request for a
 * playlist the service does not hold is parked in the pending fields and completed by playPending
 * when a playlist manager hands the list over through the static instance. playTrack releases the
 * old player, picks the source (downloaded cache file, asset, or uri) and prepares asynchronously;
 * onPlayerPrepared starts or pauses, onTrackCompleted advances, and onPlayError retries.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Started and bound service that plays the tracks of a playlist with MediaPlayer: a downloaded
 * file from the audio cache, an asset under the playlist folder, or else the remote uri. Every
 * change goes out as a local broadcast.
 */
public class AudioService extends Service {
    /**
     * Preparing is set by playTrack; Playing or Paused by onPlayerPrepared; Paused also by
     * pause(); and Stopped by stop(). setState mirrors each into the playlist and broadcasts it.
     */
    public enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.ralsator.souratalkahfabdallahbasfar.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ralsator.souratalkahfabdallahbasfar.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ralsator.souratalkahfabdallahbasfar.audio.action.STOP";
    private static final String ACTION_NEXT = "com.ralsator.souratalkahfabdallahbasfar.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.ralsator.souratalkahfabdallahbasfar.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.ralsator.souratalkahfabdallahbasfar.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ralsator.souratalkahfabdallahbasfar.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "com.ralsator.souratalkahfabdallahbasfar.extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = "com.ralsator.souratalkahfabdallahbasfar.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.ralsator.souratalkahfabdallahbasfar.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ralsator.souratalkahfabdallahbasfar.extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_STATE_CHANGED = "com.ralsator.souratalkahfabdallahbasfar.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.ralsator.souratalkahfabdallahbasfar.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ralsator.souratalkahfabdallahbasfar.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.ralsator.souratalkahfabdallahbasfar.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.ralsator.souratalkahfabdallahbasfar.broadcast.ERROR";

    private static final String EXTRA_STATE = "com.ralsator.souratalkahfabdallahbasfar.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.ralsator.souratalkahfabdallahbasfar.extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = "com.ralsator.souratalkahfabdallahbasfar.extra.SEEK_POSITION";
    private static final String EXTRA_FILE = "com.ralsator.souratalkahfabdallahbasfar.extra.FILE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.ralsator.souratalkahfabdallahbasfar.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.ralsator.souratalkahfabdallahbasfar.extra.ERROR_MESSAGE";

    /** The cache map that the screens switch the cache service to **/
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /** Times a track that failed to play is tried again **/
    private static final int MAX_RETRIES = 3;

    /** The running service, for the playlist managers' static hand-over **/
    private static AudioService instance;

    public PlayerState state = PlayerState.Stopped;
    /** Player type of the last play request, echoed in STATE_CHANGED **/
    public int playerMode;
    /**
     * Stays -1 until a track is played; next and previous on a stopped player move it without
     * playing.
     */
    public int currentTrackIndex = -1;
    /** Retries of the current track that failed to play **/
    public int retryCount;

    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private MediaPlayer player;
    /**
     * True only between onPlayerPrepared and the next release, and guards every call that needs a
     * prepared player.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * When false, a prepared track stays Paused at its start position instead of playing.
     */
    private boolean playOnReady = true;
    /** The list played to its end; the screens clear it before a new request **/
    private boolean completed;
    /** Position to seek to once the track is prepared **/
    private int startPosition;

    /** A play request for a playlist the service doesn't hold yet **/
    private String pendingPlaylistId;
    /**
     * pendingTrackIndex, pendingSeekTo and pendingPlayerType mean something only while
     * pendingPlaylistId is non-null.
     */
    private int pendingTrackIndex;
    private int pendingSeekTo;
    private int pendingPlayerType;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Made in onCreate on the main thread, so posts from handOver and onPlayError run there
        // alongside the player's callbacks.
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action plays nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // In MANUAL mode the playlist decides whether a next track exists; when it declines,
            // nothing changes.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.MANUAL)) {
                changeTrack();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                changeTrack();
            }
        }
        // START (the bind intent) plays nothing
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if no newer service has taken the slot.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Called by the playlist managers (on their worker thread) with a list they loaded
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by the playlist managers (on their worker thread) with a list they expanded
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Reads instance once and drops the list when no service is running; the post moves the work
     * from the manager's worker thread to the main thread.
     */
    private static void handOver(final Playlist list) {
        final AudioService service = instance;
        if (service != null && list != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(list);
                }
            });
        }
    }

    /**
     * Play the waiting request once the list it names has arrived with the requested track
     */
    private void playPending(Playlist list) {
        // A list that is not the one waited for, or is too short for the index, is ignored, and
        // the request stays pending. For example, with index 12 pending, a loaded list of 10
        // tracks keeps waiting, and a later expanded list of 30 plays track 12.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(list.id) && list.isValidIndex(pendingTrackIndex)) {
            pendingPlaylistId = null;
            setPlaylist(list);
            retryCount = 0;
            completed = false;
            playerMode = pendingPlayerType;
            playTrack(pendingTrackIndex, pendingSeekTo);
        }
    }

    private void handlePlay(Intent intent) {
        int playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // A list the service doesn't hold is loaded by its manager first; playPending plays it
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // A playlist id naming another list parks the request; the title, if given, is shown
            // at once while the list loads.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingSeekTo = seekTo;
            pendingPlayerType = playerType;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                setNowPlayingText(title);
            }
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    // Asks the manager to load the list; a cancelled intent drops the request, and
                    // with no intent the request waits for a hand-over from elsewhere.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            }
            return;
        }

        // With no playlist id and no list held, there is nothing to play.
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        playerMode = playerType;
        // A negative index, the default, means the playlist's current track, or the first one when
        // it has none.
        if (index < 0) {
            index = playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : 0;
        }
        if (!playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }

        // The track already loaded is resumed or left playing rather than started again
        AudioItem item = playlist.getItem(index);
        // With the same index, the same track and a live player, nothing restarts, so a Playing or
        // Preparing track goes on.
        if (state != PlayerState.Stopped && index == currentTrackIndex && AudioItem.areSameTracks(item, currentItem)) {
            // Only an explicit SEEK_TO seeks, since the default 0 would otherwise rewind the track
            // on every resume.
            if (intent.hasExtra(EXTRA_SEEK_TO)) {
                seekTo(seekTo);
            }
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        playTrack(index, seekTo);
    }

    /**
     * Play the playlist's new current track after next or previous; a stopped player only moves
     */
    private void changeTrack() {
        int index = playlist.getCurrentIndex();
        // A stopped player only updates the index and tells the screens; nothing is prepared until
        // the next play.
        if (state == PlayerState.Stopped) {
            currentTrackIndex = index;
            broadcastTrackChanged();
        } else {
            playTrack(index, 0);
        }
    }

    /**
     * Start preparing track index of the playlist; onPrepared starts it
     */
    private void playTrack(int index, int seekTo) {
        // Releasing first keeps a single MediaPlayer alive; completed is cleared because a new
        // track is starting.
        releasePlayer();
        completed = false;
        currentTrackIndex = index;
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        startPosition = seekTo;

        String title = currentItem.title;
        // The uri is shown when the title is null or empty.
        nowPlayingText = title != null && title.length() > 0 ? title : currentItem.uri;
        setState(PlayerState.Preparing);
        broadcastTrackChanged();
        setNowPlayingText(nowPlayingText);

        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onPlayerPrepared();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackCompleted();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                onPlayError();
                return true;
            }
        });
        try {
            String uri = currentItem.uri;
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
            // Source order: a file downloaded into the audio_cache.dat map first, then an asset,
            // then the uri itself.
            if (cacheMap != null && cacheMap.isDownloaded(uri)) {
                streaming = false;
                player.setDataSource(cacheMap.getFilePath(uri));
            } else if (currentItem.isAsset()) {
                streaming = false;
                // Assets sit under the playlist's folder when it has one.
                String path = playlist.folder == null ? uri : playlist.folder + "/" + uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer no longer needs the descriptor once setDataSource returns, so it is
                // closed here.
                afd.close();
            } else {
                // A remote uri counts as streaming; a local path given as the uri does not.
                streaming = currentItem.hasRemoteUri();
                player.setDataSource(uri);
            }
            // Preparation runs asynchronously and ends in onPlayerPrepared or the error listener;
            // a failure while setting the source goes straight to onPlayError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onPlayError();
        }
    }

    private void onPlayerPrepared() {
        prepared = true;
        retryCount = 0;
        // The requested start, such as a retry's position, is applied only now, since seekTo does
        // nothing before preparation.
        if (startPosition > 0) {
            seekTo(startPosition);
        }
        if (playOnReady) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
        }
    }

    /**
     * Move on by the playlist's repeat and shuffle modes, or stop at the end of the list
     */
    private void onTrackCompleted() {
        // AUTOMATIC lets the playlist's repeat and shuffle modes choose the next track; when it
        // returns false, the list has ended.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex(), 0);
        } else {
            stop();
            // Marks that the list played to its end; the flag stays set until a new track or
            // setCompleted clears it.
            completed = true;
        }
    }

    /**
     * Try the track again, up to MAX_RETRIES times, then stop and report the error
     */
    private void onPlayError() {
        final int index = currentTrackIndex;
        // With MAX_RETRIES at 3, a track is tried up to 4 times; the count resets when a track
        // prepares or a pending request is played.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            final int position = startPosition;
            // Posted rather than called, so the retry starts after the failing call or player
            // callback has returned; an index no longer in the playlist skips the retry.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playlist != null && playlist.isValidIndex(index)) {
                        playTrack(index, position);
                    }
                }
            });
        } else {
            // The failed track's title goes into the error message; it is empty when there is no
            // current item.
            AudioItem item = currentItem;
            stop();
            broadcastError(getString(R.string.error_message, item != null ? item.title : ""));
        }
    }

    private void pause() {
        // Only a Playing track pauses; a pause while Preparing is ignored.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        // Ends the started service; bound clients keep it alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // From here until the next prepare, position and duration answer -1.
        prepared = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The playlist carries the state too, so code holding only the list sees it.
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerMode);
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastTrackChanged() {
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlayerState getState() {
        return state;
    }

    public int getPlayerType() {
        return playerMode;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hand a list to the service; the track being played goes on playing
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The player is not touched, so the current track keeps playing; the new list only
            // takes over the state.
            playlist.state = state;
        }
    }

    /**
     * @return  The item being played, or the empty item
     */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /**
     * @return  Position in milliseconds, or -1 without a prepared track
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * @return  Duration in milliseconds, or -1 without a prepared track
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Seek in the prepared track and tell the screens the new position
     */
    public void seekTo(int position) {
        // Before preparation nothing happens and no broadcast goes out; playTrack's start position
        // covers that case.
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            intent.putExtra(EXTRA_FILE, currentItem.uri);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * @return  Whether the current track plays from its remote uri
     */
    public boolean isStreaming() {
        // Both this and isLocalPlayback are false while the player is stopped.
        return state != PlayerState.Stopped && streaming;
    }

    /**
     * @return  Whether the current track plays from a downloaded file or an asset
     */
    public boolean isLocalPlayback() {
        return state != PlayerState.Stopped && !streaming;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setPlayOnReady(boolean playOnReady) {
        this.playOnReady = playOnReady;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, OFF and SEQUENTIAL are reported, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
