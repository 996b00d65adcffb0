/*
 * Shows one playlist of audio tracks and drives its playback through a bound AudioService,
 * mirroring the service's state in a seek bar, time labels, title text and play/pause buttons. The
 * list comes either straight from resource arrays or, when expandable, from a playlist-manager
 * service that loads a saved JSON copy or expands the arrays and answers with local broadcasts.
 * onStart binds the player and registers three local receivers, and onStop undoes both; the
 * playlist object is swapped or shared with the service whenever a loaded, expanded or bound list
 * turns out to be equivalent. Context and options menus set tracks as ringtone, notification or
 * alarm sound after write-settings and storage permission steps, share a text label, control
 * downloads in the audio cache, and fetch track metadata into a dialog. Repeat and shuffle modes
 * persist in named preferences, and a background task reconciles each track's cache entry with
 * files on disk and the player state.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity that shows a playlist of audio tracks and controls their playback through the AudioService
 */
public class Audio221150 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.PlaylistItemListener,
                                                            PlaylistAdapter.PlaylistMenuListener {
    private static boolean defaultFlag = true;
    /** Helper to check if the parent activity can be reached **/
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not resolved yet; onCreate fills it from AppConfig, and it is passed to
     * AppConfig.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * Set from a toolbar swatch in onToolbarSwatchReady and used as the background of the music
     * controls; it stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /** Color of the player controls and of enabled indicators **/
    private int controlColor = ThemeUtils.LIGHT_COLOR;
    /** Color of disabled indicators **/
    private int indicatorOffColor = ThemeUtils.LIGHT_COLOR;
    /** Indicator the service is already bound **/
    private boolean serviceBound = false;
    /** Indicator we are in the process of binding **/
    private boolean bindRequested = false;
    /** Receiver to receive broadcasts from the AudioService **/
    private AudioServiceReceiver audioReceiver;
    /** Indicator that we should enable the "Set as Ringtone" context menu item **/
    private boolean ringtoneEnabled = true;
    /** Indicator that we should enable the "Set Notification Sound" context menu item **/
    private boolean notificationEnabled = true;
    /** Indicator that we should enable the "Set Alarm Sound" context menu item **/
    private boolean alarmEnabled = true;
    /** Indicator that we should enable the "Share" context menu item **/
    private boolean shareEnabled = true;
    /** Indicator that we should enable the "Share" options menu item **/
    private boolean shareMenuEnabled = true;
    /** Pending ringtone or sound request code **/
    private int pendingRequestCode = -1;
    /** (Relative) track (index) of pending ringtone or sound request **/
    private int pendingRequestTrack = -1;
    /** Default play mode **/
    private PlayMode defaultPlayMode = PlayMode.STREAM;
    /** Current playlist to show and play **/
    private Playlist playlist;
    /** CONNECTION TO SERVICE AND BROADCAST RECEIVERS **/
    private LocalBroadcastManager broadcastManager;
    /**
     * Assigned from the binder in onServiceConnected and cleared only in onDestroy, so a
     * disconnected service can stay referenced; the code below reaches it only after a null check
     * or through isPlaylistPlaying(), which includes one.
     */
    private AudioService audioService;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop, so a
     * null field means the receiver is not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when cacheConnection connects; while it is null, download and delete requests are sent
     * to AudioCacheService as intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheServiceApi cacheSession;
    /**
     * Cancelled and dropped in onStop, which makes its loop stop at the next track.
     */
    private CacheSyncTask cacheSyncTask;
    /** Small view for blinking current time when paused **/
    private TextView currentTimeView;
    /** View with the total time of the track **/
    private TextView totalTimeView;
    /** If blinkVisible is true, current time is made visible on the next blink **/
    private boolean blinkVisible = false;
    /** Timer to take care of blinking for current time **/
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it, so the current-time label
            // alternates between visible and invisible; nothing happens before the label has been
            // looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /** Progress bar that shows the position in the track **/
    private SeekBar seekBar;
    /** Runnable to take care of updating progress bar while track is playing **/
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the service position once per run and reschedules itself one second later only
            // while the service reports playing, so pausing or stopping ends the loop without an
            // explicit cancel. A position of -1 is passed to the bar unchanged and shown as 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /** RecyclerView containing the tracks **/
    protected RecyclerView recyclerView;
    /**
     * Shared with restoreListPosition and saveListPosition, which scroll to and record the first
     * fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /** Play button **/
    private ImageButton playButton;
    /** Pause button **/
    private ImageButton pauseButton;
    /** Text view containing status text **/
    private TextView trackTitleView;
    /** Current status text **/
    private String statusText;
    /** Track to be played automatically or -1 **/
    private int autoPlayTrack = -1;
    /** Do we need to play the first track when the playlist is available? **/
    private boolean autoPlayPending;
    /** Set while the activity is being recreated for a configuration change **/
    private boolean retainedState;
    /** Handler for several purposes, including showing track metadata **/
    private final Handler handler = new Handler();
    /** Indicates we are showing track metadata, through an alert dialog **/
    boolean showingTrackInfo;
    /** Metadata title **/
    String trackInfoTitle;
    /** Metadata album **/
    String trackInfoAlbum;
    /** Metadata artist name **/
    String trackInfoArtist;
    /** Metadata year **/
    String trackInfoYear;
    /** ShoutCast metadata **/
    String trackInfoShoutcast;
    /** Metadata description **/
    String trackInfoDescription;
    /** Vertical position of the description scrollview **/
    int trackInfoScrollY;
    /** Track for which metadata is being collected **/
    AudioItem pendingInfoItem;
    /** Task collecting track metadata **/
    TrackMetadataTask infoTask;
    /**
     * Restored from and written to the instance state; isHtmlChanged compares a track URI with it.
     */
    volatile String lastHtml;
    /** Playlist has to be expanded by the playlist manager **/
    private boolean playlistExpandable;
    /** View with track metadata **/
    private View trackInfoView;
    /** We should start progress indicator when the action menu is present **/
    private boolean progressPending;
    /** The refresh action is shown in the options menu **/
    private boolean needRefreshAction;
    /** Menu item for refreshing the playlist **/
    private MenuItem refreshMenuItem;
    /** Current display rotation **/
    private int displayRotation = -1;

    /**
     * Ids of the managed dialogs; onCreateDialog builds and onPrepareDialog fills the dialog for
     * each, and showDialog/removeDialog switch from the progress dialog to the info dialog while
     * metadata is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * One Toast is created lazily by showToast and reused for every later message.
     */
    private Toast toast = null;

    /**
     * Convert AudioItem to friendly label for the track
     */
    private String buildTrackLabel(AudioItem item)
    {
        // Starts empty, so a null item yields the listening_to text around an empty label.
        String label = "";
        if (item != null) {
            String itemLabel = item.title;
            if (itemLabel != null && itemLabel.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean artistSet = artist != null && artist.length() > 0;
                boolean albumSet = album != null && album.length() > 0;
                boolean yearSet = year != null && year.length() > 0;

                // Set fields are joined in artist, album, year order, comma-separated inside
                // parentheses: title Intro with artist A and album B becomes Intro (A, B), and
                // with only year Y it becomes Intro (Y).
                if (artistSet || albumSet || yearSet) {
                    itemLabel += " (";
                    if (artistSet) {
                        itemLabel += artist;
                        if (albumSet) {
                            itemLabel += ", " + album;
                        }
                        if (yearSet) {
                            itemLabel += ", " +  year;
                        }
                    } else if (albumSet) {
                        itemLabel += album;
                        if (yearSet) {
                            itemLabel += ", " + year;
                        }
                    } else if (yearSet) {
                        itemLabel += year;
                    }
                    itemLabel += ")";
                }

                // Remote tracks also carry their URI after a space, so a shared label points to
                // the stream.
                if (item.hasRemoteUri()) {
                    if (itemLabel.length() > 0) {
                        itemLabel += " ";
                    }
                    itemLabel += item.uri;
                }

                label = itemLabel;
            } else {
                // Without a title the URI is the whole label, and with neither the label stays
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }

        // Every path ends here, so callers always get the label wrapped in the listening_to format
        // string rather than the bare label.
        return getString(R.string.listening_to, label);
    }

    private void setSoundWithPermission(int requestCode, int track)
    {
        // Remembered so the rationale dialog, onRequestPermissionsResult or onActivityResult can
        // finish the same assignment later; -1 in both means nothing is pending.
        pendingRequestCode = requestCode;
        pendingRequestTrack = track;

        // Check if we have permission to write to external storage
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation to the user *asynchronously* -- don't block this thread waiting for the user's response!
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show a dialog explaining why we need the permission
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener; only the positive button goes
                        // on to the system request, using the stored code so the result maps back
                        // to the sound type.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request needed permission
                                ActivityCompat.requestPermissions(Audio221150.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode
                                );
                                break;
                            }

                            default: {
                                // Cancel sound assignment
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                            }
                        }
                    }
                };
                // Backing out of the dialog without a button clears the pending request the same
                // way the negative button does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                };

                // The system permission request only follows the user's OK in this dialog.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener
                );
            } else {
                // Request the permission. The result is handled in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        }
        else {
            // Permission already granted
            switch (requestCode) {
                // Request codes 3, 2 and 1 are the context-menu group ids for alarm, notification
                // and ringtone, translated here into RingtoneManager types; other codes do
                // nothing.
                case 3: {
                    setSoundFromItem(track, RingtoneManager.TYPE_ALARM);
                    break;
                }

                case 2: {
                    setSoundFromItem(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 1: {
                    setSoundFromItem(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
            }

            // Forget about it
            pendingRequestCode = -1;
            // Cleared right after the direct call, since in this branch no later callback needs
            // them.
            pendingRequestTrack = -1;
        }
    }

    private void startPlaylistLoad(long maxAge)
    {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
        // PlaylistManagerReceiver; callers pass either DateUtils.DAY_IN_MILLIS or 0 as the
        // MAX_AGE_MILLISECS extra, and the file name matches the one savePlaylist and
        // expandPlaylist use.
        Intent loadIntent = new Intent("com.ralsator.souratalkahfabdallahbasfar.Audio221150.PlaylistManager.action.LOAD", null, this, Audio221150_PlaylistManager.class);
        loadIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.PlaylistManager.extra.FILENAME", "Audio221150_playlist.json");
        loadIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Fill the track metadata fields from the item and its stream information
     */
    private void fillTrackInfo(AudioItem item, TrackInfo trackInfo)
    {
        String shoutcast;

        // TrackInfo.empty() is compared by reference, so only real stream info adds the stream
        // section. With a song title, the dialog title becomes the item title, a blank line and
        // the song title, using the platform line separator.
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            // Handle multi-line messages
            String delimiter = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + delimiter + delimiter + trackInfo.getSongTitle() : item.title;
            // The stream section lists status, current and unique listeners, peak, maximum and
            // bitrate, one per line; a streamStatus of 0 reads as offline.
            shoutcast =
                    getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + delimiter +
                            getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                            + delimiter +
                            getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                            + delimiter +
                            getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                            + delimiter +
                            getString(R.string.metadata_bitrate, trackInfo.bitrate)
            ;
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year always start empty here; the metadata listener in onPrepareDialog
        // overwrites them after this call for non-stream tracks.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        // The fetch is finished once this runs, so the task and pending item are dropped before
        // the dialog work is posted; a later cancel of the progress dialog then finds no task to
        // cancel.
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            // Posted to the handler created with the activity, so removing the progress dialog and
            // showing the info dialog run on that handler's thread whichever thread the listener
            // calls from.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Repeat and shuffle modes live in this named file under REPEAT_MODE and PLAYLIST_MODE,
     * separate from the per-activity preferences that hold the list position.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.ralsator.souratalkahfabdallahbasfar.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Get default to use for repeat mode
     *
     * @return  Repeat mode to use
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // loadRepeatMode falls back to OFF inside getString, so the playlist and service fallbacks
        // below run only if no preferences object is returned.
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: stored setting, then the shown list, then the service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }


    /**
     * Load repeat mode from settings
     *
     * @return  saved repeat mode or null
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences appSettings = getAppPreferences();
        if (appSettings != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            String settingValue = appSettings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(settingValue);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences appSettings = getAppPreferences();
        if (appSettings != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
            String settingValue = appSettings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(settingValue);
        }

        return shuffleMode;
    }


    private void restoreListPosition()
    {
        // Uses the activity's own preferences; a missing entry scrolls to the first row.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listPosition);
        }
    }
    
    private void saveListPosition()
    {
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefEditor = preferences.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The player state name and current index are stored next to the list
                        // position; commit writes synchronously.
                        prefEditor.putString("playerState", playlist.state.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
    {
        // The same listener serves OK and Cancel, so it has to tell them apart by its which
        // argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Show a dialog explaining why we need the permission
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The buttons show playing only when the displayed list is the one the service holds;
        // otherwise play stays visible and pause hidden. Both views are looked up lazily and
        // cached.
        playing = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isHtmlChanged(String newHtml)
    {
        // A null lastHtml makes any non-null value count as changed; a null argument never counts
        // as changed.
        return newHtml != null && !newHtml.equals(lastHtml);
    }

    /**
     * Check whether the cached file with the given name exists
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        // All three conditions must hold: a bound cache service, a non-empty name and an existing
        // file at the path the service builds for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Ask user if we can change the system settings and redirect to the settings activity to do so
     */
    private void requestWriteSettingsPermission(int requestCode, int track)
    {
        // Stored as in setSoundWithPermission so onActivityResult can resume the assignment once
        // the user returns from the system screen.
        pendingRequestCode = requestCode;
        pendingRequestTrack = track;

        // Show a dialog explaining why we need the permission
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system write-settings page for this package; the result comes
                        // back to onActivityResult with request code 50.
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.ralsator.souratalkahfabdallahbasfar"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    }

                    default: {
                        // Cancel sound assignment
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);

        // The result will be processed in onActivityResult()
    }

    /**
     * Hand the playlist over to the service, keeping the track the service is playing if possible
     */
    private void transferPlaylistToService(Playlist newPlaylist)
    {
        // Does nothing without a bound service or a new list. When the service holds no list, the
        // new one is handed over as is, without state copying.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // A service list that is neither this list nor equivalent to the new one belongs
                // to other content, so the early return leaves the service and its playback
                // untouched.
                if (!servicePlaylist.isSameList(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Move to the same item in the new list
                    int current = servicePlaylist.getCurrentIndex();
                    // The service index is kept when it still points at the item the service is
                    // playing; otherwise the playing item is searched in the new list by item,
                    // then by URI, and an index that is not valid leaves the new list's own index
                    // unchanged.
                    if (current == -1 || !AudioItem.areSameTracks(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            current = newPlaylist.indexOf(item);
                            if (current == -1) {
                                current = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }

                // Take over the player state
                newPlaylist.state = audioService.getState();
            }
            // Apart from the early return above, the service always receives the new list here and
            // its retry counter starts over.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void setTrackTitle(String text) {
        // statusText is saved in the instance state and compared with the no_track text elsewhere,
        // so it changes together with the view.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static String getAnalyticsEventName()
    {
        // Evaluates to audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored; the single Toast gets the new text and is shown
        // again.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // The activity list is reshuffled on every switch to SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copiedList = false;
                if (playlist != null) {
                    // The service copy takes the activity's shuffle order when the sizes match or
                    // the service has no items, so both lists step through tracks in the same
                    // order; with 5 shown items and 5 service items the order is copied, with 6
                    // service items the service shuffles on its own.
                    if (playlist != null && playlist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        copiedList = true;
                    }
                }
                if (!copiedList) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Persisted under PLAYLIST_MODE so getShuffleMode returns it on the next start.
        SharedPreferences appSettings = getAppPreferences();
        if (appSettings != null) {
            SharedPreferences.Editor editor = appSettings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and only recolors it with the control color; other
        // modes reset the icon and use the off color.
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int indicatorColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = this.indicatorOffColor;
                    break;

                case SHUFFLE:
                    indicatorColor = this.controlColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(
                            this.indicatorOffColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    return;
            }
            indicator.setColorFilter(
                    indicatorColor,
                    PorterDuff.Mode.SRC_IN
            );
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF and ALL_TRACKS share the plain repeat icon and differ by color; ONE_TRACK switches
        // to the repeat-one icon in the control color.
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int indicatorColor;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = this.indicatorOffColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorColor = this.controlColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorColor = this.controlColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.indicatorOffColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update shuffle and repeat indicators
     */
    private void updateModeIndicators()
    {
        // Both modes come through the getters, so stored settings win over list and service
        // values.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        // The mode is pushed to the service and the shown list, then shown and stored, so the next
        // getRepeatMode call returns it.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences appSettings = getAppPreferences();
        if (appSettings != null) {
            SharedPreferences.Editor editor = appSettings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Reset progress bar and current time
     */
    private void resetProgress()
    {
        // The seek bar is looked up lazily because onStop nulls the cached reference; progress
        // goes to 0 and the label to 0:00.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean canWriteSettings()
    {
        boolean result;
        // Before API 23 writing system settings needs no runtime grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Set track as ringtone, notification sound or alarm sound
     *
     * @param track     Index of the track
     * @param soundType 1 = ringtone, 2 = notification sound, 4 = alarm sound
     */
    private void setSoundFromItem(int track, int soundType)
    {
        // Checks run in order: mounted external storage, a playlist, an item at the index, not a
        // live stream, and telephony for ringtones. Each failure shows a long toast and stops;
        // only a passing item reaches SetRingtoneService, which receives the item, the playlist
        // folder and the RingtoneManager type.
        if (isExternalStorageAvailable()) {
            if (playlist != null) {
                // An invalid index yields null here and ends in the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int soundType)
    {
        int resId;
        // Only the three RingtoneManager types are named; any other value throws, so callers must
        // pass one of them.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(resId);
    }

    /**
     * Play track
     */
    private void playTrack(int track)
    {
        // The index is set on the list first, so the selection moves even when no adapter or
        // service is available.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter; when it or the service is missing, nothing is started.
        AudioItem item = adapter != null ? adapter.getItem(track) : null;
        if (item != null && audioService != null) {
            // The service gets this list, a zero retry count and a cleared completed flag before
            // the play intent, which names the track by index.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setCompleted(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TRACK_INDEX", track);
            startService(intent);

            // Make sure we reflect the new track text
            trackTitleView = null;

            // If not yet bound, binding with the play intent sets bindRequested so onStop unbinds
            // it, and onServiceConnected refreshes the UI once connected; a bound service is
            // reflected at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Stop the progress indicator of the refresh action
     */
    private void hideRefreshItem()
    {
        // Collapsing the action view ends the progress shown by showRefreshItem; the pending flag
        // is cleared so a later menu creation does not restart it.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Ask the playlist manager to expand the playlist
     */
    private void expandPlaylist()
    {
        // The manager receives a template list with a fixed id, automatic load mode, the current
        // shuffle and repeat modes and this class name through its static setter, and the four
        // resource array ids through extras; it answers with PLAYLIST_EXPANDED or an ERROR
        // broadcast, and SAVE_AFTER_EXPANDING asks it to store the result under the JSON name
        // startPlaylistLoad reads.
        Intent listIntent = new Intent("com.ralsator.souratalkahfabdallahbasfar.Audio221150.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio221150_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio221150/playlist_0";
        playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();

        Audio221150_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        listIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio221150_track_files);
        listIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio221150_track_titles);
        listIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio221150_track_descriptions);
        listIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio221150_track_types);
        listIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.PlaylistManager.extra.FILENAME", "Audio221150_playlist.json");
        listIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(listIntent);

        // Show progress on the refresh action
        showRefreshItem();
    }
    
    /**
     * Refresh view with playlist
     */
    private void refreshPlaylistView()
    {
        // Returns early before onCreate has found the recycler view.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as its listeners and afterwards only
        // receives the new list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is applied on every refresh.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // An explicit autoPlayTrack from the intent wins over autoPlayPending. Either plays
            // only when the service is stopped, or paused on a list that is not equivalent to this
            // one, so a track already playing or paused from this list is not restarted.
            if (autoPlayTrack >= 0) {
                boolean autoPlay = audioService.isStopped();
                if (!autoPlay) {
                    boolean paused = audioService.isPaused();
                    autoPlay = paused && !playlist.isSameAs(audioService.getPlaylist());
                }
                if (autoPlay) {
                    playTrack(autoPlayTrack);
                }
                // Consumed whether or not it played, so a later refresh does not start it again.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean autoPlay = audioService.isStopped();
                if (!autoPlay) {
                    boolean paused = audioService.isPaused();
                    autoPlay = paused && !playlist.isSameAs(audioService.getPlaylist());
                }
                if (autoPlay) {
                    playTrack(0);
                }
            } else {
                // With nothing requested, autoPlayPending is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Start refresh progress indicator
     */
    private void showRefreshItem()
    {
        // When the menu is not built yet, the request is kept in progressPending and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Update seek bar, times, title and buttons with the state of the service
     */
    private void updatePlaybackUi()
    {
        // Looked up every time, because onStop nulls the cached reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only a list that is both shown and held by the service enables the bar; in every
            // other case the controls reset to no track.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The maximum is the duration, so progress values are positions in the unit
                    // the service reports.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or the shown
                    // one is the no_track text, so a message set by the receiver is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progressUpdater loop, which ends by itself
                        // when playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags are acted on; a drag seeks the service only while this list is
                // playing, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Rows are redrawn so their playing state is cleared.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /***********************************************************************************************
     *
     * SERVICE AND BROADCAST RECEIVERS
     *
     **********************************************************************************************/

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; serviceBound is set at once so
            // onStart does not bind again.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Update actual playing track
            updatePlaybackUi();

            // A paused player starts the current-time blink immediately.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this list. An equivalent service list replaces this one,
                // so the activity and the service share one object with its current index and
                // state, and the adapter is pointed at it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setCompleted(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Take the list of the service
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setCompleted(false);

                    // Update recycler view with newly imported list from service
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Unlike refreshPlaylistView, autoplay here does not check the player state; the
                // explicit track wins over the pending first track and both requests are cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update shuffle and repeat indicators
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; audioService keeps its reference and bindRequested
            // stays set, so onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Switches the cache to audio_cache.dat before merging in the per-activity cache file.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");

            // Merge old style cache into new style cache
            audioCacheService.loadAndMerge("Audio221150_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The session is dropped together with the binding.
            cacheBound = false;
            cacheSession = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralsator.souratalkahfabdallahbasfar.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ralsator.souratalkahfabdallahbasfar.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralsator.souratalkahfabdallahbasfar.Audio221150.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service holds no list or one
                // equivalent to the list shown so far, false without a service.
                boolean playing = audioService != null;
                if (playing) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        playing = servicePlaylist.isSameAs(playlist);
                    }
                }

                // Preserve playlist attributes
                Playlist.RepeatMode  repeatMode = getRepeatMode();
                // Read before the swap, so the new list keeps the modes that were in effect.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list comes through the manager's static holder, not through the
                // intent.
                Playlist newPlaylist = Audio221150_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Apply current attributes to new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Send playlist to service so it continues with it
                    transferPlaylistToService(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    // Save list for easier restoring of this activity
                    savePlaylist();

                    // A service that was on the previous list is moved onto the new one and its
                    // retry count reset, even if transferPlaylistToService returned early.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ralsator.souratalkahfabdallahbasfar.Audio221150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand if we couldn't find the list or it has expired
                expandPlaylist();
            } else if ("com.ralsator.souratalkahfabdallahbasfar.Audio221150.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded list except savePlaylist, since the expand request
                // already carries SAVE_AFTER_EXPANDING.
                boolean playing = audioService != null;
                if (playing) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        playing = servicePlaylist.isSameAs(playlist);
                    }
                }

                // Preserve repeat mode and shuffle mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio221150_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Apply current attributes to new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Send playlist to service so it continues with it
                    transferPlaylistToService(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when the manager holds no list, so the refresh progress stops after
                // every expansion broadcast.
                hideRefreshItem();
            } else if (!"com.ralsator.souratalkahfabdallahbasfar.Audio221150.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ralsator.souratalkahfabdallahbasfar.Audio221150.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here, since SAVED is excluded and ERROR required; valueOf
                // throws on an unknown status name, and only ERROR_EXPANDING stops the refresh
                // progress.
                String status = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are ignored while the shown list is not the service's, so a service
            // playing another playlist does not change these controls.
            boolean isActiveList = isPlaylistPlaying();

            if (!isActiveList) {
                return;
            }

            if ("com.ralsator.souratalkahfabdallahbasfar.broadcast.STATE_CHANGED".equals(action)) {
                String currentString = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.STATE");
                intent.getIntExtra("com.ralsator.souratalkahfabdallahbasfar.extra.PLAYER_TYPE", 0);
                // valueOf throws on an unknown state name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(currentString);
                switch (state) {
                    // Preparing already shows the pause button and a zeroed position, so the
                    // controls react before sound starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the progress and clears the title unless it already shows
                    // no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing reloads the full UI, which also restarts the progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused swaps to the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the current track's row shows the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ralsator.souratalkahfabdallahbasfar.broadcast.POSITION_CHANGED".equals(action)) {
                // The service's seek position is applied only once the seek bar has been looked
                // up.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ralsator.souratalkahfabdallahbasfar.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.ralsator.souratalkahfabdallahbasfar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to no_track; with a stopped player and a real title
                // showing, the title is cleared instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if (!"com.ralsator.souratalkahfabdallahbasfar.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ralsator.souratalkahfabdallahbasfar.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; the message, when present, replaces the title.
                String error = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            // Stopping needs the label so it can be left visible; before the label is known, the
            // timer is not stopped.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Check if currently playing playlist is the one that is also available to the user
     * If not, keep playing but don't show controls
     *
     * @return  Flag indicating displayed list is also playing
     */
    private boolean isPlaylistPlaying()
    {
        // Equivalence is decided by isSameAs; the service's list is passed to it even when null.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Check if external storage is mounted
     *
     * @return  Flag indicating if external storage is available
     */
    private static boolean isExternalStorageAvailable()
    {
        return  Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony()
    {
        // Devices without a TelephonyManager are treated as having telephony.
        boolean result = true;

        // Check if this device has telephony
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            result = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**************************************************************************************************
     *
     * LIST CALLBACKS
     *
     *************************************************************************************************/

    @Override
    public void onPlaylistItemSelected(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemMenu(ContextMenu menu, int index) {
        // Item ids carry the track index and group ids select the action, 6 info, 1 ringtone, 2
        // notification, 3 alarm and 4 share; onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as being enabled.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**************************************************************************************************
     *
     * ACTIVITY LIFECYCLE METHODS
     *
     *************************************************************************************************/
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item whose metadata is still being fetched is saved so onCreate can restore it and
        // choose a max age of 0 for the playlist load.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll position is read from the live dialog just before saving.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The title text goes along so onCreate can show it again before the service reconnects.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists check the manager's stored status on restart.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus playlistStatus = Audio221150_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // An EXPANDED status starts another expansion. SAVED loads the stored list,
                // accepting one up to a day old. Other statuses do nothing.
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedState = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so a changed preference applies after returning.
        defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

        // If the service is bound, the UI user was redisplayed. If so, bindService() must not be called again.
        if (!serviceBound && !bindRequested) {
            // Bind to Player
            bindRequested = true;
            // bindRequested is set before binding so a second onStart before the connection
            // arrives does not bind twice; onStop unbinds on either flag.
            Intent bindIntent = new Intent("com.ralsator.souratalkahfabdallahbasfar.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, keeping
        // registration paired with onStop; broadcastManager must already be set by onCreate.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.ralsator.souratalkahfabdallahbasfar.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ralsator.souratalkahfabdallahbasfar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ralsator.souratalkahfabdallahbasfar.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ralsator.souratalkahfabdallahbasfar.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ralsator.souratalkahfabdallahbasfar.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ralsator.souratalkahfabdallahbasfar.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ralsator.souratalkahfabdallahbasfar.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ralsator.souratalkahfabdallahbasfar.Audio221150.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ralsator.souratalkahfabdallahbasfar.Audio221150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ralsator.souratalkahfabdallahbasfar.Audio221150.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ralsator.souratalkahfabdallahbasfar.Audio221150.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ralsator.souratalkahfabdallahbasfar.Audio221150.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // The UI is refreshed at once from whatever service state is known, before the connection
        // callback.
        updatePlaybackUi();
    }
    @Override
    public void onStop() {

        super.onStop();

        // The manager's saved flag avoids writing the list again when another instance already
        // did.
        if (playlistExpandable) {
            // Only save playlist when other instance has not already done so
            if (!Audio221150_PlaylistManager.isSaved(this)) {
                savePlaylist();
            }
        }

        // Cancelling lets the sync loop end at its next isCancelled check and skips its
        // post-execute redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the service, also when its connection has not come or has gone, and unregister
        // the receivers
        if (serviceBound || bindRequested) {
            // Both flags are cleared together so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Force a reset of the following views
        trackTitleView = null;
        // Cached views are looked up again after restart.
        seekBar = null;

        // Ends any refresh progress and clears progressPending, so a rebuilt menu does not restart
        // it.
        hideRefreshItem();
    }

    private void savePlaylist()
    {
        // The list is handed to the manager's static holder first; the intent then triggers the
        // save under the JSON name the load uses.
        final Intent saveIntent = new Intent("com.ralsator.souratalkahfabdallahbasfar.Audio221150.PlaylistManager.action.SAVE", null, this, Audio221150_PlaylistManager.class);
        saveIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.PlaylistManager.extra.FILENAME", "Audio221150_playlist.json");
        Audio221150_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the material key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);                                           // This holds the toolbar and content layouts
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
        return getString(R.string.Audio221150_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch; the controls' background then keeps its color, but theme colors are
        // still applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Apply extracted color as the accent color
        applyThemeColors(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio221150_activity_title);

        // Setup Views
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // The stub inflates the music controls; with NO_ID the inflated view keeps the id from
            // its layout, and if inflation yields nothing the stub is hidden.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedMediaControls = musicControlsStub.inflate();
            if (inflatedMediaControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        
        // Play, pause, previous, next and both indicators all route to onClick, which switches on
        // the view id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // From here on the recycler view is used without null checks by refreshPlaylistView, the
        // receivers and the click handlers.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; -1 marks it unset.
        if (accentColor == -1) {
            accentColor = AppConfig.getAccentColor(this);
        }

        // Restore state
        boolean infoItemPending = false;
        // Restores metadata fields and flags saved by onSaveInstanceState; the saved title is
        // shown right away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            infoItemPending = pendingInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack in the launching intent picks a track to start once the list and
            // service are ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayPending starts false on every creation.
        autoPlayPending = false;

        // Without a list in the manager, an expandable list is loaded or expanded through the
        // manager, while a plain list is built at once from the four resource arrays with the
        // stored modes.
        if (!Audio221150_PlaylistManager.hasPlaylist(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio221150_track_types, R.array.Audio221150_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // The max age is 0 when the track-info dialog was showing or pending. Otherwise it
                // is a day.
                startPlaylistLoad(showingTrackInfo || infoItemPending ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio221150/playlist_0";

                // Parse resources arrays
                Playlist.PlaylistBuilder loadedBuilder = playlistBuilder.loadArrays(this, R.array.Audio221150_track_files, R.array.Audio221150_track_titles, R.array.Audio221150_track_descriptions, R.array.Audio221150_track_types);
                
                // Process additional attributes
                loadedBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.activityClassName = getClass().getName();

                // Create new list with given attributes
                playlist = loadedBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // No need to expand if previous list is still available
            if (savedInstanceState == null) {
                // Flags are recomputed only on a fresh launch; after recreation the restored flags
                // stand.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio221150_track_types, R.array.Audio221150_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show progress if the list is still being expanded
            if (Audio221150_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Set stream type for volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Check current display rotation
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the control colors from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Apply theme colors to non-default colored views and indicators
     *
     * @param textColor Text color for toolbar or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int textColor)
    {
        // Apply given color as the accent color
        if (textColor == -1) {
            // With -1, the enabled color contrasts with the toolbar theme color. Without a toolbar
            // theme attribute, controlColor keeps its previous value.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                controlColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            }
        } else {
            controlColor = textColor;
        }

        // Derive color for disabled indicators
        indicatorOffColor = controlColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int color = ThemeUtils.getThemeColor(this, toolbarTheme);
            // Disabled indicators take a color derived from the toolbar color and controlColor;
            // without a toolbar theme they use controlColor itself.
            indicatorOffColor = ThemeUtils.getIndicatorColor(color, controlColor);
        }

        // Play
        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        // Current time
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        // Previous track
        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        // Next track
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators
        view = findViewById(R.id.indicator_shuffle);
        // Both indicators start in the off color; updateModeIndicators recolors them for the
        // active modes.
        if (view != null) {
            view.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save list position
        saveListPosition();

        retainedState = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen. With the grant in place the
        // stored assignment continues through setSoundWithPermission, which may still ask for
        // storage permission; without it the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingRequestTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound requests from setSoundWithPermission; a grant runs the
        // assignment for the stored track, a denial does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, granted or not, and only after setSoundFromItem has read the
        // track.
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the shown list to the service and resumes at its current index, or 0 without
        // a list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only when it plays this list; otherwise the
            // list's own selection moves and the rows are redrawn.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemMenu; -1 is passed to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info only opens the progress dialog here; onPrepareDialog for that dialog starts
        // the metadata fetch for pendingInfoItem.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            // Sound entries first ensure write-settings access, then storage permission through
            // setSoundWithPermission; both paths store the request so their callbacks can finish
            // it.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // An empty label falls back to the listening_to text with the app
                            // name.
                            String label = buildTrackLabel(audioItem);
                            String shareText = label.length() == 0
                                    ? getString(R.string.listening_to, AppConfig.getAppName(this, accentColor)) : label;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download and play: a pending intent for the play action, carrying the track, list
            // id, manager prefix, title and a pending load intent, is handed over to be fired
            // after the download; live streams and non-cacheable items are skipped.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep the two pending intents distinct, since
                        // PendingIntent matching takes the request code into account.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ralsator.souratalkahfabdallahbasfar.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.PLAYLIST_MANAGER_PREFIX", Audio221150_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio221150_PlaylistManager.createLoadIntent(this, "Audio221150_playlist.json");
                        playIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With a bound cache service the download starts directly; otherwise
                            // an intent with the autoplay extras starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ralsator.souratalkahfabdallahbasfar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, with the same choice between a direct call and an intent.
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.ralsator.souratalkahfabdallahbasfar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri, false);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both play entries start the track like a tap on the row.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the list the service
            // holds.
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setCompleted(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setCompleted(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Rewind seeks the service to 0 when the row is the one playing and resets the cache's
            // stored playback position for the row's URI; rows are redrawn only if something
            // changed.
            case 18:
                // Rewind
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setCompleted(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete removes the cached file directly, or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.ralsator.souratalkahfabdallahbasfar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true, even when its guard skipped the action.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs are built here once per id and refilled in onPrepareDialog each time
        // they are shown; removeDialog forces a rebuild.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing by OK or cancel clears showingTrackInfo, so
                                // onPrepareDialog and the saved state treat the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling during a fetch stops the task, drops the pending item and
                        // removes the dialog so the next request builds a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Show heading, line and text of a track info section if the value is set, hide them otherwise
     *
     * @return  Flag indicating the section is shown
     */
    private boolean showInfoSection(View heading, View line, TextView text, String value)
    {
        // Heading, divider and text share one visibility; the text is only replaced when shown,
        // and the return value tells the caller whether the section is visible.
        boolean show = value != null && value.length() > 0;
        int visibility = show ? View.VISIBLE : View.GONE;
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        if (line != null) {
            line.setVisibility(visibility);
        }
        if (text != null) {
            if (show) {
                text.setText(value);
            }
            text.setVisibility(visibility);
        }
        return show;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fields set by fillTrackInfo and the metadata listener are copied into the view; an
            // empty title shows track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                showInfoSection(trackInfoView.findViewById(R.id.artist_heading),
                        trackInfoView.findViewById(R.id.artist_line),
                        trackInfoView.findViewById(R.id.artist_text),
                        trackInfoArtist);

                showInfoSection(trackInfoView.findViewById(R.id.album_heading),
                        trackInfoView.findViewById(R.id.album_line),
                        trackInfoView.findViewById(R.id.album_text),
                        trackInfoAlbum);

                showInfoSection(trackInfoView.findViewById(R.id.year_heading),
                        trackInfoView.findViewById(R.id.year_line),
                        trackInfoView.findViewById(R.id.year_text),
                        trackInfoYear);

                showInfoSection(trackInfoView.findViewById(R.id.shoutcast_heading),
                        trackInfoView.findViewById(R.id.shoutcast_line),
                        trackInfoView.findViewById(R.id.shoutcast_text),
                        trackInfoShoutcast);

                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                // The scroll restore is posted so it runs after the dialog has laid out the
                // description.
                if (showInfoSection(trackInfoView.findViewById(R.id.description_heading),
                        trackInfoView.findViewById(R.id.description_line),
                        descriptionText,
                        trackInfoDescription) && descriptionText != null) {
                    // Restore scroll position of the description
                    final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        scroller.post(new Runnable() {
                            @Override
                            public void run() {
                                scroller.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The pending item chooses the fetch: Shoutcast info for live streams whose URI
            // differs from lastHtml, asset metadata for bundled files, URL metadata otherwise;
            // each path ends in the info dialog.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isHtmlChanged(item.uri)) {
                        pendingInfoItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, info);
                            }
                        });
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A live stream whose URI matches lastHtml skips the fetch and shows the
                    // dialog with no stream section.
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }

                pendingInfoItem = item;
                // The listener runs the dialog steps through the handler; fillTrackInfo with null
                // info sets the item title and description, then non-empty metadata title and the
                // album, artist and year override them.
                TrackMetadataListener metadataListener = new TrackMetadataListener() {
                    @Override
                    public void onTrackMetadata(final TrackMetadata metadata) {
                        infoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    fillTrackInfo(item, null);
                                    if (metadata != null) {
                                        if (metadata.title != null && metadata.title.length() > 0) {
                                            trackInfoTitle = metadata.title;
                                        }
                                        trackInfoAlbum = metadata.album;
                                        trackInfoArtist = metadata.artist;
                                        trackInfoYear = metadata.year;
                                    }
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    infoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened under the playlist folder when one is set: folder
                        // audio and file a.mp3 open audio/a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                UrlMetadataTask urlTask = new UrlMetadataTask(metadataListener);
                infoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }

            // Without a pending item the progress dialog is only removed, posted so it happens
            // after this prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action stays in the toolbar when enabled and is removed otherwise.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; its reference lets
        // showRefreshItem and hideRefreshItem drive its progress view, and a pending progress
        // request is replayed now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Radio items are checked from the current modes each time the menu opens, so changes from
        // the indicator buttons show up.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistView can restore
                // it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat choices need a list; without one they go to the superclass as unhandled.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share: {
                String text = "";
                // Share text comes from the service when it has a prepared track, as now-playing
                // text plus a remote track's URI; otherwise from the shown list's current item
                // through buildTrackLabel; an empty result falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasRemoteUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackLabel(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppConfig.getAppName(this, accentColor)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // Shuffle choices return false, so the superclass also receives the item after the
            // mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // A running metadata task is cancelled and the service reference dropped; the binding
        // itself is released in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Synchronizes the cache states of the playlist items with the cached files and the player state
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since doInBackground dereferences it for the list and both
         * services.
         */
        Audio221150 activity;

        @Override
        protected final Object doInBackground(Object[] items) {

            // Becomes true when any cache entry changes, so onPostExecute redraws the rows.
            Playlist playlist = activity.playlist;
            boolean needNotify = false;

            if (playlist != null && activity.audioCacheService != null) {

                // Both permissions are read once per run.
                boolean cacheAllowed = NetworkUtils.isCachingAllowed();
                boolean queueAllowed = NetworkUtils.isQueueDownloadAllowed();

                if (activity.audioService != null) {
                    // isActiveList is true only when the shown list is the one the service holds; the
                    // current-track updates below run only then.
                    boolean isActiveList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With another list active, AudioItem.empty() is compared instead of the
                    // service's item; the result only matters together with isActiveList.
                    AudioItem trackItem = isActiveList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // The loop checks isCancelled before each track, so cancelling in onStop stops
                    // it between tracks.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackURI = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(trackItem);
                            if (activity.audioCacheService.isInCache(trackURI)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackURI);
                                // A downloaded entry whose file is missing, or for which caching
                                // is not allowed, loses its downloaded flag.
                                if (cacheItem.downloaded) {
                                    // De-activate when the cached file can't be used
                                    if (!(cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(trackURI, false);
                                        needNotify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    // An entry in the DOWNLOADED state without the flag gets it
                                    // back if the file is usable, or falls back to NONE.
                                    if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // Activate again
                                        activity.audioCacheService.setItemDownloaded(trackURI, true);
                                    } else {
                                        // Reset download state to none
                                        activity.audioCacheService.setItemState(trackURI, CacheItem.CacheItemState.NONE);
                                    }
                                    needNotify = true;
                                }

                                CacheItem.CacheItemState curCacheState = cacheItem.state;
                                // Queued entries start downloading when queueing is allowed;
                                // entries marked playing or streaming that are not the current
                                // track of the active list become STOPPED.
                                if (queueAllowed && curCacheState == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if ((curCacheState == CacheItem.CacheItemState.PLAYING || curCacheState == CacheItem.CacheItemState.STREAMING)
                                        && (!isActiveList || !isCurrentTrack)) {
                                    // Set to stopped because it is no longer playing
                                    activity.audioCacheService.setItemState(trackURI, CacheItem.CacheItemState.STOPPED);
                                    needNotify = true;
                                }
                            }

                            // Reflect the player state on the current track
                            if (isActiveList && isCurrentTrack) {
                                CacheItem.CacheItemState curState;
                                // The current track's entry mirrors the player: STREAMING or
                                // PLAYING while playing, PAUSED when paused; a stopped player
                                // leaves the entry unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        curState = CacheItem.CacheItemState.STREAMING;
                                    } else {
                                        curState = CacheItem.CacheItemState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    curState = CacheItem.CacheItemState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(trackURI, curState);
                                needNotify = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled, the same way as
                    // above, and no player states are touched.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackURI = item.uri;
                            if (activity.audioCacheService.isInCache(trackURI)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackURI);
                                if (cacheItem.downloaded) {
                                    if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // De-activate at once
                                    activity.audioCacheService.setItemDownloaded(trackURI, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // Activate again
                                        activity.audioCacheService.setItemDownloaded(trackURI, true);
                                    } else {
                                        // Reset download state to none
                                        activity.audioCacheService.setItemState(trackURI, CacheItem.CacheItemState.NONE);
                                    }
                                }
                                needNotify = true;
                            }
                        }
                    }
                }
            }

            return needNotify;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object data) {
            // The Boolean from doInBackground is unboxed here; rows are redrawn only if something
            // changed and the task was not cancelled.
            Boolean updateView = (Boolean) data;
            if (!isCancelled() && updateView && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
