/*
 * Displays one podcast episode taken from a shared playlist, and drives its playback and offline
 * caching through two bound services. onStart picks up the playlist and shown track, binds
 * AudioService and AudioCacheService, and registers three local broadcast receivers; onStop saves
 * the cache, unbinds both services and unregisters the receivers. Each receiver ignores events for
 * any file other than the shown item's URI, and updates the status text, seek bar, play/pause
 * buttons and menu items from them. A track counts as "current" only when the audio service holds
 * the same playlist and its currentTrackIndex equals trackIndex. The last playback position is
 * stored per URI in the cache service, so a track resumes where its seek bar was left.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsator.souratalkahfabdallahbasfar.CacheItem.CacheItemState;

import java.util.Date;

public class Podcast27392_Episode extends AndromoActivity
{
	/**
	 * Position of the podcast activity in the parent class-name array. onCreate sets it by search,
	 * and it stays -1 when no entry matches.
	 */
	int activityIndex = -1;

	/**
	 * Static, so one checker serves every instance; isParentReachable passes it this activity and
	 * the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Never reassigned in this class. It gates the download, cancel and delete items in
	 * onPrepareOptionsMenu and the download entries in the context menu.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Set in onCreate. All three receivers go through it, so they only hear broadcasts sent
	 * in-process through LocalBroadcastManager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Comes from Podcast27392_PlaylistManager, or is adopted from the audio service when the
	 * service already holds this podcast's list. It stays null until onStart, onNewIntent or a
	 * service connection supplies one, and most methods return early while it is null.
	 */
	private Playlist playlist;
	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop.
	 * The null check in onStart therefore prevents double registration.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * True only from a connection that produced a non-null service until disconnection or onStop.
	 */
	private boolean audioServiceBound;
	/**
	 * When the connection arrives, the service playlist and this screen's playlist are reconciled
	 * before any controls are refreshed.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Cast the IBinder and get the AudioService instance
			ServiceBinder audioBoundService = (ServiceBinder) service;
			// The binder exposes the service through a reference whose get() can return null. In
			// that case the bound flag stays false and nothing else runs.
			audioService = (AudioService) audioBoundService.serviceReference.get();
			if (audioService == null) return;
			audioServiceBound = true;
			setupSeekBar();
			// The playlist is handed to the service when the service has none. When both lists are
			// equal, the service's instance is adopted, so current index and state come from the
			// service. A different list replaces the service's list only when that list is not
			// Preparing, Playing or Paused, so a list that is in progress is left alone.
			if (playlist != null)
			{
				// We already have a playlist so check to see if it's still the same or if
				// we need to reset it.
				Playlist p = audioService.getPlaylist();
				if (p == null || p.size() == 0) //No playlist set in the audio service yet
				{
					audioService.setPlaylist(playlist);
					// Player type 2 is the value this screen puts in every PLAY intent and
					// requires in STATE_CHANGED broadcasts.
					audioService.playerMode = 2;
				}
				else
				{
					if (playlist.isSameAs(p))
					{
						playlist = p;
					} else
					{
						if (p.state != AudioService.PlayerState.Preparing &&
								p.state != AudioService.PlayerState.Playing &&
								p.state != AudioService.PlayerState.Paused)
						{
							audioService.setPlaylist(playlist);
							audioService.playerMode = 2;
						}
					}
				}
				// Rebuilds the options menu so the goto-current item reflects the reconciled
				// playlist.
				supportInvalidateOptionsMenu();
				if (audioService != null)
				{
					// When the shown track is the playlist's current one and the service is paused
					// on that same track, the blinking time display is stopped.
					if ((playlist.getCurrentIndex() == trackIndex))
					{
						if (audioService.state == AudioService.PlayerState.Paused)
						{
							AudioItem playlistItem = playlist.getCurrentItem();
							if (playlistItem != null)
							{
								AudioItem serviceItem = audioService.getCurrentItem();
								if (playlistItem.isSameTrack(serviceItem))
								{
									stopBlink();
								}
							}
						}
					}
				}
			} else
			{
				// We have no playlist so check if the audio service has one
				Playlist p = audioService.getPlaylist();
				// Without a playlist of its own, the screen takes the service's list only if it is
				// non-empty, belongs to player type 2, and names this class (exactly, or by
				// containing the stored fragment). It then shows that list's current index.
				if (p != null && p.size() > 0 && audioService.getPlayerType() == 2)
				{
					String thisClassName = getClass().getName();
					if (thisClassName.equals(p.activityClassName) || thisClassName.contains(p.activityNameFragment))
					{
						playlist = p;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Clearing the reference makes every audioService null check skip service calls until
			// the next connection.
			audioServiceBound = false;
			audioService = null;
		}
	};
	/**
	 * Set before bindService, so a second onStart before the connection arrives does not bind
	 * again. onStop unbinds whenever this flag or the bound flag is set.
	 */
	private boolean playerBindRequested;
	private AudioService audioService;

	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * When the cache service connects, the cache files are loaded, the shown item's status is
	 * refreshed, and its saved position is restored. The position is skipped when the service is
	 * already playing this track, because the live position from setupSeekBar and progressUpdater
	 * is newer.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Cast the IBinder and get the AudioCacheService instance
			ServiceBinder cacheBoundService = (ServiceBinder) service;
			cacheService = (AudioCacheService) cacheBoundService.serviceReference.get();
			cacheBound = true;
			if (cacheService != null)
			{
				// onStart makes the same pair of calls, in the same order, when the cache service
				// is already bound, so both paths load the same files.
				cacheService.switchFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast27392_cache.dat");
				if (playlist!=null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatus(item.uri);
						//If we're not currently playing the current track, then restore the playback position.
						boolean isCurrent = (playlist != null && audioService != null &&
								playlist.isSameAs(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex);
						if (!isCurrent) {
							restoreProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			cacheService = null;
		}
	};
	private boolean cacheBindRequested;

	/**
	 * Index into playlist of the shown episode; -1 means none. showTrack sets it only after
	 * finding an item there, and onCreate may set it from saved state.
	 */
	private int trackIndex = -1;

	// UI elements
	private ProgressBar downloadProgress;
	private ImageButton playButton, pauseButton;
	private View buttonsView;
	private boolean showShare = false;
	/**
	 * Starts as STREAM and is replaced in onStart from PodcastPreferences. It decides between
	 * streaming and downloading for the play button and the context "Play" entry.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	private TextView statusText;
	private SeekBar seekBar;
	private TextView currentTimeText;
	/**
	 * Flipped on every blink tick, so the time text alternates between visible and invisible.
	 */
	private boolean timeVisible;
	private TextView totalTimeText;
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Runs the delayed status restore after a delete on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Colour used to tint the play/pause icons and the text views. applyColors overwrites it.
	 */
	private int textColor = ThemeUtils.LIGHT_COLOR;
	private int toolbarColor;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	// Toggles the visibility of the current time text on each tick
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// Each tick applies the current flag and then inverts it. Starting from false, the text
		// goes invisible, then visible, and so on.
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	//------------------------------AUDIO SERVICE BOOKKEEPING----------------------------------

	/**
	 * Service receiver for getting messages from the audio service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		/**
		 * STATE_CHANGED is fully applied only when it comes from player type 2, a playlist is
		 * present, the playlist's current index is the shown track, and the broadcast item is that
		 * same track. In every other case the shown track is treated as not playing: the seek bar
		 * goes to 0, the play button shows, and the time starts blinking.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ralsator.souratalkahfabdallahbasfar.broadcast.STATE_CHANGED".equals(action))
			{
				//Player state changed
				String state = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.STATE");
				int playerMode = intent.getIntExtra("com.ralsator.souratalkahfabdallahbasfar.extra.PLAYER_TYPE", 0);

				AudioItem item = intent.getParcelableExtra("com.ralsator.souratalkahfabdallahbasfar.extra.CURRENT_ITEM");
				if (playerMode == 2 && playlist != null && item != null)
				{
					int idx = playlist.getCurrentIndex();
					if (idx == trackIndex)
					{
						if (item.isSameTrack(playlist.getCurrentItem()))
						{
							// Enum.valueOf needs the STATE extra to be the exact name of a
							// PlayerState constant. A null or unknown name throws.
							AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
							updateControls(playerState == AudioService.PlayerState.Playing);
							if (playerState == AudioService.PlayerState.Playing)
							{
								setupSeekBar();
								startBlink();
								// A known cache state for the file, such as DOWNLOADED or
								// STREAMING, is shown in place of the generic PLAYING label.
								setStatus(resolveState(getCurrentFile(), CacheItemState.PLAYING));
							} else if (playerState == AudioService.PlayerState.Paused)
							{
								stopBlink();
								setStatus(CacheItemState.PAUSED);
							} else if (playerState == AudioService.PlayerState.Stopped)
							{
								resetSeekBar();
								startBlink();
								setStatus(resolveState(getCurrentFile(), CacheItemState.STOPPED));
							} else if (playerState == AudioService.PlayerState.Preparing)
							{
								//It should already be set to buffering. If not, set it here.
								startBlink();
								// Buffering text is shown only for cacheable items that are not
								// yet downloaded. An unbound cache service is treated as "not
								// downloaded".
								if (playlist != null)
								{
									AudioItem shownItem = playlist.getItem(trackIndex);
									if (shownItem != null)
									{
										if (shownItem.isCacheable())
										{
											if (cacheService != null)
											{
												if (!cacheService.isDownloaded(shownItem.uri))
												{
													setStatusText(getString(R.string.buffering));
												}
											} else
											{
												setStatusText(getString(R.string.buffering));
											}
										}
									}
								}
							}
							// The goto item is refreshed only on Playing, the state in which the
							// service's current index has settled.
							if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing) {
								updateGotoItem();
							}
						} else
						{
							resetSeekBar();
							updateControls(false);
							startBlink();
						}
					} else
					{
						resetSeekBar();
						updateControls(false);
						startBlink();
					}
				} else
				{
					resetSeekBar();
					updateControls(false);
					startBlink();
				}
			} else if ("com.ralsator.souratalkahfabdallahbasfar.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are applied only for the shown file, and are also saved as that
				// file's resume point.
				String file = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FILE");
				if (isCurrentFile(file))
				{
					int progress = intent.getIntExtra("com.ralsator.souratalkahfabdallahbasfar.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					}
					if (cacheService != null)
					{
						// The cache item holds the last playback position for the
						// file. restoreProgress and setupSeekBar read it back to place the seek
						// bar, and startPlayback sends it as SEEK_TO.
						cacheService.setPlaybackPosition(file, progress);
					}
				}
			} else if ("com.ralsator.souratalkahfabdallahbasfar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update for the now playing text
			} else if ("com.ralsator.souratalkahfabdallahbasfar.broadcast.TRACK_CHANGED".equals(action))
			{
				// Follows the service to its new track. showTrack ignores an index with no item,
				// including the -1 default, so trackIndex stays as it was.
				int newIndex = intent.getIntExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TRACK_INDEX", -1);
				if (newIndex != trackIndex)
				{
					showTrack(newIndex);
				}
			} else if ("com.ralsator.souratalkahfabdallahbasfar.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while the audio service is bound.
				if (audioService != null)
				{
					setStatus(CacheItemState.ERROR);
				}
			}
		}
	}

	/**
	 * True only when the service is bound, holds the same playlist, and is on the shown track.
	 */
	private boolean isPlayingCurrentTrack()
	{
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex);
	}

	//------------------------------DOWNLOAD SERVICE BOOKKEEPING----------------------------------

	/**
	 * File downloader service receiver for getting messages about the download status
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Every branch ignores broadcasts whose FROM_URI is empty or differs from the shown item's
		 * URI.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ralsator.souratalkahfabdallahbasfar.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String from = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI");
				if (from != null && from.length() > 0)
				{
					if (from.equals(getCurrentFile()))
					{
						long downloaded = intent.getLongExtra("com.ralsator.souratalkahfabdallahbasfar.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TOTAL_BYTES", 0);
						// A positive total gives "x of y" text and a determinate bar. Equal byte
						// counts give equal progress values, so a finished download hides the bar.
						// An unknown total of 0 shows only the byte count and leaves the bar
						// untouched.
						if (total > 0)
						{
							String text = TimeFormatter.formatProgressText(context, downloaded, total, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusText(text);
							int progress = TimeFormatter.toProgress(downloaded);
							int max = TimeFormatter.toProgress(total);
							if (downloadProgress == null)
							{
								downloadProgress = findViewById(R.id.download_progress);
							}
							if (downloadProgress != null)
							{
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								downloadProgress.setVisibility(progress >= max ? View.GONE : View.VISIBLE);
							}
						} else
						{
							setStatusText(TimeFormatter.formatBytesText(context, downloaded, context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			} else if ("com.ralsator.souratalkahfabdallahbasfar.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String from = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI");
				if (from != null && from.length() > 0)
				{
					if (from.equals(getCurrentFile()))
					{
						setStatus(CacheItemState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.ralsator.souratalkahfabdallahbasfar.FileDownloader.broadcast.ERROR".equals(action))
			{
				String from = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI");
				if (from != null && from.length() > 0)
				{
					if (from.equals(getCurrentFile()))
					{
						String message = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0)
						{
							setStatusText(context.getString(R.string.error_message, message));
						} else
						{
							setStatus(CacheItemState.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/*
	* Cache service receiver for status changes related to cache service.
	*/
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		/**
		 * LOADED matters only for the two cache files this screen loads, since either one can
		 * change which menu items apply.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ralsator.souratalkahfabdallahbasfar.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FILENAME");
				if (filename != null &&
						(filename.equals("audio_cache.dat") || filename.equals("Podcast27392_cache.dat")))
				{
					updateMenuItems();
				}
			} else if ("com.ralsator.souratalkahfabdallahbasfar.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						updateMenuItems();
					}
				}
			} else if ("com.ralsator.souratalkahfabdallahbasfar.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.ralsator.souratalkahfabdallahbasfar.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// Both outcomes mean the file is now local. The status becomes DOWNLOADED, and
				// when the player is bound its position is saved with the new state.
				String fromUri = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						hideDownloadProgress();
						updateMenuItems();
						setStatus(CacheItemState.DOWNLOADED);
						if (cacheService != null)
						{
							if (playlist != null)
							{
								// getCurrentPosition is only read when the player is bound. -1 means no
								// player, and then only the state is stored, leaving the saved
								// position unchanged.
								int position = audioService != null ? audioService.getCurrentPosition() : -1;
								if (position != -1)
								{
									cacheService.setPlaybackPositionAndState(fromUri, position, CacheItemState.DOWNLOADED);
								} else
								{
									cacheService.setItemState(fromUri, CacheItemState.DOWNLOADED);
								}
							}
						}
					}
				}
			} else if ("com.ralsator.souratalkahfabdallahbasfar.AudioCache.broadcast.DELETED".equals(action))
			{
				// "Deleted" stays on screen for 4500 ms. The delayed task then restores the status
				// from the player (playing or paused) or from the cache. It reads the fields when
				// it runs, so services unbound in the meantime are simply skipped.
				String fromUri = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						setStatusText(context.getString(R.string.status_deleted));
						if (handler != null)
						{
							handler.postDelayed(new Runnable()
							{
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											setStatus(CacheItemState.PLAYING);
										} else if (audioService.isPaused())
										{
											setStatus(CacheItemState.PAUSED);
										} else
										{
											if (cacheService != null)
											{
												setStatus(cacheService.getItemState(getCurrentFile()));
											}
										}
									} else
									{
										if (cacheService != null)
										{
											setStatus(cacheService.getItemState(getCurrentFile()));
										}
									}
									updateMenuItems();
								}
							}, 4500); //Let the deleted message display for a few seconds
						}
						// The toast is shown at once, independent of the delayed status restore.
						Toast.makeText(Podcast27392_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();

					}
				}
			} else if ("com.ralsator.souratalkahfabdallahbasfar.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						setStatus(CacheItemState.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.ralsator.souratalkahfabdallahbasfar.AudioCache.broadcast.ERROR".equals(action))
			{
				// This action carries the file under the FILE extra, not FROM_URI as the other
				// cache actions do.
				String from = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FILE");
				if (from != null && from.length() > 0)
				{
					if (from.equals(getCurrentFile()))
					{
						String message = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0)
						{
							setStatusText(context.getString(R.string.error_message, message));
						} else
						{
							setStatus(CacheItemState.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.ralsator.souratalkahfabdallahbasfar.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FILE");
				if (file != null && file.length() > 0)
				{
					if (file.equals(getCurrentFile()))
					{
						String status = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.STATUS");
						if (status != null)
						{
							// The STATUS extra must be the exact name of a CacheItemState constant
							// for valueOf.
							setStatus(CacheItemState.valueOf(status));
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Polls the service once a second and copies its position to the seek bar. It posts itself
	 * again only while playing, so pausing or stopping ends the loop. setupSeekBar restarts it.
	 */
	private Runnable progressUpdater = new Runnable()
	{

		@Override
		public void run()
		{
			if (seekBar != null)
			{
				// Polling continues while paused, so the bar stays correct for one more tick after
				// a pause.
				if (audioService != null && (audioService.isPlaying() || audioService.isPaused()))
				{
					boolean isCurrent = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
							audioService.currentTrackIndex == trackIndex);
					if (isCurrent)
					{
						int currentPos = audioService.getCurrentPosition();
						// Zero or negative positions, such as before preparation, show "0:00".
						if (currentPos > 0)
						{
							seekBar.setProgress(currentPos);
							setCurrentTime(TimeFormatter.formatTime(currentPos));
						} else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Finds the seek bar view on first use. onStop clears the field, so the next call finds it
	 * again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Prefers the cache service's state for the file over defaultState. For example, DOWNLOADED is
	 * returned as is, while NONE or an unbound cache returns defaultState, such as PLAYING.
	 */
	private CacheItemState resolveState(String file, CacheItemState defaultState)
	{
		CacheItemState ret = cacheService != null ? cacheService.getItemState(file) : CacheItemState.NONE;
		if (ret != CacheItemState.NONE) return ret;
		return defaultState;
	}

	/**
	 * A colour of -1 means none was supplied. The colour is then derived as the contrast of the
	 * toolbar theme colour. If that theme attribute does not resolve to an id, textColor keeps its
	 * previous value, LIGHT_COLOR at first.
	 */
	private void applyColors(int foreColor)
	{
		if (foreColor == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				foreColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeId));
				textColor = foreColor;
			}
		}else{
			textColor = foreColor;
		}
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(textColor);
		}
		textView = findViewById(R.id.status_text);
		if (textView != null)
		{
			textView.setTextColor(textColor);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(textColor);
		}
		textView = findViewById(R.id.track_text);
		if (textView != null)
		{
			textView.setTextColor(textColor);
		}
		textView = findViewById(R.id.date_text);
		if (textView != null)
		{
			textView.setTextColor(textColor);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	private void startAudioService(Intent intent)
	{
		// Starting the service before binding keeps it running after this screen unbinds in
		// onStop.
		startService(intent);
		// When already bound, onServiceConnected will not fire again, so the seek bar is set up
		// directly.
		if (!audioServiceBound)
		{
			playerBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else
		{
			setupSeekBar();
		}
	}

	/**
	 * Adds an entry only if its id is absent, so building the menu twice creates no duplicates.
	 */
	private static void addMenuItem(ContextMenu contextMenu, int commandId, int labelResId)
	{
		MenuItem item = contextMenu.findItem(commandId);
		if (item == null)
		{
			contextMenu.add(0, commandId, 0, labelResId);
		}
	}

	/**
	 * STOPPED and READY clear the text. Every other state shows its own label.
	 */
	private void setStatus(CacheItemState state)
	{
		if (statusText == null)
		{
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			if (state == CacheItemState.STOPPED || state == CacheItemState.READY)
			{
				statusText.setText("");
			} else
			{
				statusText.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * Chooses how to play the shown item. Stream-only and local-only items play at once. A
	 * cacheable item plays from the cache if downloaded; otherwise it streams in STREAM mode or
	 * starts a download with autoplay. Each play path saves the seek bar position as the resume
	 * point and sends it as SEEK_TO. Items matching none of these branches, such as
	 * downloaded-only ones, start nothing.
	 */
	private void startPlayback(PlayMode playMode)
	{
		// An invalid trackIndex, including -1, ends the call before the service's playlist is
		// touched.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
		// Hands this playlist to the service with play-on-ready, so the PLAY intent that follows
		// plays the item at TRACK_INDEX of this list.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerMode = 2;
			audioService.setPlayOnReady(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;
		if (item.isStreamOnly() || item.isLocalOnly())
		{
			Intent audioIntent = new Intent("com.ralsator.souratalkahfabdallahbasfar.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TRACK_INDEX", trackIndex);
			audioIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekPosition();
			audioIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.SEEK_TO", seekTo);
			if (cacheService != null)
			{
				cacheService.setPlaybackPosition(item.uri, seekTo);
			}
			setStatus(CacheItemState.PLAYING);
			startAudioService(audioIntent);
		} else if (!item.isDownloadedOnly() && item.isCacheable())
		{
			// Without a bound cache service the cacheable path cannot check the download state,
			// and shows a toast instead.
			if (cacheService != null)
			{
				if (cacheService.isDownloaded(item.uri))
				{
					Intent i = new Intent("com.ralsator.souratalkahfabdallahbasfar.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					i.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TRACK_INDEX", trackIndex);
					i.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekPosition();
					i.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.SEEK_TO", seekTo);
					cacheService.setPlaybackPosition(item.uri, seekTo);
					// The label reads STREAMING only when the service is already streaming this
					// same file. Otherwise a downloaded file shows PLAYING.
					CacheItemState currentState = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
							CacheItemState.STREAMING : CacheItemState.PLAYING;
					setStatus(currentState);
					startAudioService(i);
				} else
				{
					// Not yet downloaded: STREAM mode plays from the network. The label reads
					// PLAYING only if the service is already playing this file locally.
					if (playMode == PlayMode.STREAM)
					{
						Intent i = new Intent("com.ralsator.souratalkahfabdallahbasfar.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						i.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TRACK_INDEX", trackIndex);
						i.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekPosition();
						i.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.SEEK_TO", seekTo);
						cacheService.setPlaybackPosition(item.uri, seekTo);
						CacheItemState currentState = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback() ?
								CacheItemState.PLAYING : CacheItemState.STREAMING;
						setStatus(currentState);
						startAudioService(i);
					} else
					{
						// In the download mode the file is fetched first. The saved position is
						// stored, so autoplay after the download starts from the seek bar
						// position.
						String uri = item.uri;
						if (canDownload(uri) && uri != null && uri.length() > 0)
						{
							if (NetworkUtils.isStorageAvailable())
							{
								cacheService.setPlaybackPosition(item.uri, getSeekPosition());
								if (!cacheService.startDownload(uri, true))
								{
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							} else
							{
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			} else
			{
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Only one of play and pause is visible. The surrounding buttons view gets the listener for
	 * the opposite action: pause while playing, play otherwise.
	 */
	private void updateControls(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Downloading is refused without a cache service and for QUEUED, DOWNLOADING, DOWNLOADED and
	 * PLAYING. Every other state, including NONE, ERROR and CANCELLED, allows it.
	 */
	private boolean canDownload(String uri)
	{
		if (cacheService == null) return false;
		CacheItemState state = cacheService.getItemState(uri);
		if (state == CacheItemState.QUEUED) return false;
		if (state == CacheItemState.DOWNLOADING) return false;
		if (state == CacheItemState.DOWNLOADED) return false;
		if (state == CacheItemState.PLAYING) return false;
		return true;
	}

	/**
	 * Switches the screen to the item at index and refreshes its text, status, progress and menus.
	 * An index with no item returns before trackIndex changes.
	 */
	private void showTrack(int index)
	{
		if (playlist == null) return;
		AudioItem item = playlist.getItem(index);
		if (item == null) return;
		trackIndex = index;

		String title = item.title;
		String description = item.description;
		String dateString = "";

		// A parsable date becomes a relative span, such as "5 min. ago", rounded to minutes. An
		// unparsable one is shown as raw text.
		if (item.published != null && item.published.length() > 0)
		{
			Date date = DateParser.parse(item.published);
			Date now = new Date();
			if (date != null)
			{
				dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else
			{
				dateString = item.published;
			}
		}

		TextView textView = findViewById(R.id.title_text);
		if (textView != null)
		{
			textView.setText(title);
		}
		textView = findViewById(R.id.track_text);
		String trackText = "";
		if (trackIndex != -1 && playlist != null)
		{
			// The track label is 1-based: index 0 of 12 items passes 1 and 12 to the x_of_y
			// string.
			trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (textView != null)
			{
				textView.setText(trackText);
				textView.setVisibility(View.VISIBLE);
			}
		} else
		{
			if (textView != null)
			{
				textView.setVisibility(View.GONE);
			}
		}
		textView = findViewById(R.id.date_text);
		if (dateString != null && dateString.length() > 0)
		{
			if (textView != null)
			{
				textView.setText(dateString);
				textView.setVisibility(View.VISIBLE);
			}
		} else
		{
			if (textView != null)
			{
				textView.setVisibility(View.GONE);
			}
		}
		textView = findViewById(R.id.description_text);
		if (textView != null)
		{
			textView.setText(description != null ? description : getString(R.string.no_description));
		}

		TextView artistHeading = findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistTextView = findViewById(R.id.artist_text);
		String artistText = "";
		if (artistText != null && artistText.length() > 0)
		{
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistTextView != null)
			{
				artistTextView.setText(artistText);
				artistTextView.setVisibility(View.VISIBLE);
			}
		} else
		{
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.GONE);
			}
			if (artistTextView != null)
			{
				artistTextView.setVisibility(View.GONE);
			}
		}

		updateStatus(item.uri);

		// Hides any bar left over from another track unless this file is downloading.
		if (getCacheState(item.uri) != CacheItemState.DOWNLOADING)
		{
			hideDownloadProgress();
		}

		// Moves the bar only when a positive position is saved for this URI.
		restoreProgress(item.uri);
		if (item.duration > 0)
		{
			setTotalTime(TimeFormatter.formatDuration(item.duration));
			if (getSeekBar() != null)
			{
				// Scaled by 1000 to the unit used for the bar's positions, so a duration of 300
				// gives a maximum of 300000.
				seekBar.setMax(item.duration * 1000);
			}
		}
		updateGotoItem();
		updateMenuItems();
		syncPlaybackState();
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ActivityNames.get(this, activityIndex)).append(")");
	}

	/**
	 * Does nothing while the cache service is unbound. The cache connection callback calls it
	 * again later.
	 */
	private void updateStatus(String uri)
	{
		if (cacheService != null)
		{
			setStatus(cacheService.getItemState(uri));
		}
	}

	/**
	 * Same playlist only; unlike isPlayingCurrentTrack, the track index may differ.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean isDownloading(String uri)
	{
		if (cacheService == null) return false;
		return cacheService.getItemState(uri) == CacheItemState.DOWNLOADING;
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void restoreProgress(String uri)
	{
		if (cacheService != null)
		{
			int progress = cacheService.getPlaybackPosition(uri);
			if (progress > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(progress);
				String s = TimeFormatter.formatTime(progress);
				setCurrentTime(s);
			}
		}
	}

	/**
	 * The goto item shows when the service is bound, a track is shown, the playlists match, and
	 * the shown track is not the playlist's current one. The menu is invalidated only when
	 * visibility actually changes.
	 */
	private void updateGotoItem()
	{
		if (gotoCurrentItem == null) return;
		boolean visible = gotoCurrentItem.isVisible();
		boolean newVisible = (audioService != null &&
				trackIndex != -1 &&
				isPlaylistActive() &&
				!isCurrentIndex());
		if (visible != newVisible)
		{
			gotoCurrentItem.setVisible(newVisible);
			supportInvalidateOptionsMenu();
		}
	}

	private boolean isCurrentIndex()
	{
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	private void setTotalTime(String text)
	{
		if (totalTimeText == null)
		{
			totalTimeText = findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(text);
		}
	}

	/**
	 * Keeps the download, cancel and delete items in step with the cache state. With no cache
	 * service or playlist all three are hidden. Invalidation triggers onPrepareOptionsMenu, which
	 * recomputes them; there the cancel item also shows for QUEUED.
	 */
	private void updateMenuItems()
	{
		if (cacheService == null || playlist == null)
		{
			boolean invalidate = false;
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					invalidate = true;
				}
			}
			if (invalidate)
			{
				supportInvalidateOptionsMenu();
			}
			return;
		}
		String file = getCurrentFile();
		AudioItem item = playlist.getItem(trackIndex);
		// Cacheable here means the item supports caching and is not downloaded yet. Download and
		// cancel depend on it, and delete requires the opposite.
		boolean isCacheable = ((item != null && item.isCacheable() && !cacheService.isDownloaded(file)));
		boolean invalidate = false;
		if (downloadItem != null)
		{
			boolean visible = downloadItem.isVisible();
			boolean newVisible = (isCacheable && canDownload(file));
			if (visible != newVisible)
			{
				downloadItem.setVisible(newVisible);
				invalidate = true;
			}
		}
		if (cancelDownloadItem != null)
		{
			boolean visible = cancelDownloadItem.isVisible();
			boolean newVisible = (isCacheable && isDownloading(file));
			if (visible != newVisible)
			{
				cancelDownloadItem.setVisible(newVisible);
				invalidate = true;
			}
		}
		if (deleteItem != null)
		{
			boolean visible = deleteItem.isVisible();
			boolean newVisible = (item != null && item.isCacheable() && cacheService.isDownloaded(file));
			if (visible != newVisible)
			{
				deleteItem.setVisible(newVisible);
				invalidate = true;
			}
		}
		// The menu is rebuilt only when some item's visibility changed, so repeated progress
		// broadcasts do not redraw it.
		if (invalidate)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. Receivers compare against it
	 * only after requiring a non-empty URI, so "" never matches a broadcast.
	 */
	private String getCurrentFile()
	{
		String s = "";
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				s = item.uri;
			}
		}
		return s;
	}

	/**
	 * Sets free text, such as progress or error messages, that bypasses the per-state labels.
	 */
	private void setStatusText(String text)
	{
		if (statusText == null)
		{
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(text);
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeText == null)
		{
			currentTimeText = findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(currentTime);
		}
	}

	/**
	 * NONE when the cache service is unbound.
	 */
	private CacheItemState getCacheState(String uri)
	{
		CacheItemState ret = CacheItemState.NONE;
		if (cacheService != null)
		{
			ret = cacheService.getItemState(uri);
		}
		return ret;
	}

	/**
	 * Pauses only when the service is on the shown track of this playlist. Otherwise the click is
	 * ignored.
	 */
	private void pausePlayback()
	{
		if (audioService == null || playlist == null) return;
		boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist())
				&& (audioService.currentTrackIndex == trackIndex));
		if (!isCurrent) return;
		// The cache is marked PAUSED before the PAUSE intent goes out, so its state is already set
		// when the service reports the change.
		if (cacheService != null)
		{
			cacheService.setItemState(getCurrentFile(), CacheItemState.PAUSED);
		}
		Intent audioIntent = new Intent("com.ralsator.souratalkahfabdallahbasfar.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(audioIntent);
	}

	/**
	 * The seek bar doubles as the resume point; 0 when the view is missing.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		return 0;
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Sets up the seek bar and its drag listener, and does nothing until the audio service is
	 * bound. For a prepared current track, duration and position come from the service and polling
	 * starts if playing. Otherwise the saved cache position is shown.
	 */
	private void setupSeekBar()
	{
		// Always looks the view up again, unlike getSeekBar.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null)
			{
				boolean isCurrent = ((playlist != null && playlist.isSameAs(audioService.getPlaylist()))
						&& (audioService.currentTrackIndex == trackIndex));
				// When not prepared or not current, the service's duration does not belong to this
				// track, so the maximum set by showTrack stays.
				if (audioService.isPrepared() && isCurrent)
				{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					int currentPosition = audioService.getCurrentPosition();
					String currentTime = "0:00";
					if (currentPosition > 0)
					{
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.formatTime(currentPosition);
						setCurrentTime(currentTime);
					} else
					{
						seekBar.setProgress(0);
						setCurrentTime(currentTime);
					}
					// Duration is read again for the total-time label; zero or negative shows
					// "0:00".
					duration = audioService.getDuration();
					String totalTime = "0:00";
					if (duration > 0)
					{
						totalTime = TimeFormatter.formatTime(duration);
					}
					setTotalTime(totalTime);
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else
				{
					//If the current track is in the cache, make use of the previous
					//progress if we have it.
					AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
					if (cacheService != null && item != null)
					{
						int progress = cacheService.getPlaybackPosition(item.uri);
						if (progress > 0)
						{
							String s = TimeFormatter.formatTime(progress);
							seekBar.setProgress(progress);
							setCurrentTime(s);
						} else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					} else
					{
						seekBar.setProgress(0);
					}
				}
				// A new listener replaces the old one on every call, so at most one is active.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags count; programmatic setProgress calls also reach this
						// listener.
						if (fromUser)
						{
							if (audioService != null)
							{
								boolean isCurrent = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
										audioService.currentTrackIndex == trackIndex);
								// Seeks the player only for the current track. The time text and
								// saved position change either way, so dragging a track that is
								// not playing sets where its next playback starts.
								if (isCurrent)
								{
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.formatTime(progress));
								if (cacheService != null)
								{
									cacheService.setPlaybackPosition(getCurrentFile(), progress);
								}
							}
						}
					}
				});
				// The pause button shows only while the service is playing the shown track.
				updateControls(audioService.isPlaying() && isCurrent);
			}
		}
	}

	/**
	 * Applies the service's current overall state the same way the STATE_CHANGED handler does. It
	 * serves screens built before the next broadcast arrives, such as from showTrack.
	 */
	private void syncPlaybackState()
	{
		if (audioService == null) return;
		updateControls(audioService.isPlaying());
		AudioService.PlayerState state = audioService.getState();
		if (state == AudioService.PlayerState.Playing)
		{
			setupSeekBar();
			startBlink();
			setStatus(resolveState(getCurrentFile(), CacheItemState.PLAYING));
		} else if (state == AudioService.PlayerState.Paused)
		{
			stopBlink();
			setStatus(CacheItemState.PAUSED);
		} else if (state == AudioService.PlayerState.Stopped)
		{
			resetSeekBar();
			startBlink();
			setStatus(resolveState(getCurrentFile(), CacheItemState.STOPPED));
		} else if (state == AudioService.PlayerState.Preparing)
		{
			//It should already be set to buffering. If not, set it here.
			startBlink();
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					if (item.isCacheable())
					{
						if (cacheService != null)
						{
							if (!cacheService.isDownloaded(item.uri))
							{
								setStatusText(getString(R.string.buffering));
							}
						} else
						{
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * A swatch of -1 leaves the control and header backgrounds unchanged. The body colour goes to
	 * applyColors, where -1 means "derive from the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout linearLayout = findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
			linearLayout = findViewById(R.id.episode_header);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(bodyColor);
	}

	/**
	 * Stopping leaves the time text in whatever visibility the last tick set.
	 */
	private void stopBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
	}

	/**
	 * Needs currentTimeText to be found already. Until setCurrentTime has looked it up, starting
	 * the blink is skipped.
	 */
	private void startBlink()
	{
		if (blinkTimer != null && currentTimeText != null)
		{
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Uses the configured playMode, unlike the context "Stream" entry, which always streams.
	 */
	final class PlayClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View view)
		{
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast27392_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Ends this screen on back.
	 */
	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Builds the controls, wires the buttons and context menus, finds activityIndex, and restores
	 * or reads the track to show.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast27392_activity_title);
		// The stub is replaced by episode_controls when inflated; if inflation yields nothing the
		// stub is hidden.
		ViewStub audioControlsStub = findViewById(R.id.music_controls);
		if (audioControlsStub != null)
		{
			audioControlsStub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the id of the inflated layout's own root.
			// onToolbarSwatchReady then finds it as music_controls.
			audioControlsStub.setInflatedId(View.NO_ID);
			View inflated = audioControlsStub.inflate();
			if (inflated == null)
			{
				audioControlsStub.setVisibility(View.GONE);
			}
		}
		// The play, pause and buttons views are each registered for a context menu, so a long
		// press opens the menu built in onCreateContextMenu.
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		if (activityIndex == -1)
		{
			// Find the position of the podcast activity in the activity class list
			int[] arrayResIds = {R.array.activity_000_classes};
			int foundIndex = -1;
			// The labelled break leaves both loops at the first match. Entries are names relative
			// to the package, so "Podcast27392" is compared as
			// "com.ralsator.souratalkahfabdallahbasfar.Podcast27392".
			search:
			for (int arrayResId : arrayResIds)
			{
				String[] classNames = getResources().getStringArray(arrayResId);
				String pkg = getPackageName() + ".";
				for (int index = 0; index < classNames.length; index++)
				{
					if (Podcast27392.class.getName().equals(pkg + classNames[index]))
					{
						foundIndex = index;
						break search;
					}
				}
			}
			activityIndex = foundIndex;
		}
		// The "Track" key written in onSaveInstanceState brings back the shown track after
		// recreation.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null)
			{
				if (trackIndex != -1)
				{
					showTrack(trackIndex);
				}
			}
		}
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast27392_PlaylistManager.getSharedPlaylist();
				showTrack(track);
			}
		}
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyColors(-1);
	}

	/**
	 * Stores the shown index under the key onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Replaces the stored intent so later reads of TRACK_INDEX, as in onStart, see the new
	 * request. The old playlist is kept when the manager has none, and -1 means no track was
	 * requested.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			Playlist p = Podcast27392_PlaylistManager.getSharedPlaylist();
			if (p != null)
			{
				playlist = p;
			}
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1)
			{
				showTrack(track);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		//Get the current playlist if we don't have it yet
		if (playlist == null)
		{
			// The shared playlist is fetched again only when this screen has none.
			playlist = Podcast27392_PlaylistManager.getSharedPlaylist();
		}
		// The track is shown before the services bind, because binding is asynchronous. The
		// connection callbacks refresh status, progress and controls once the services arrive.
		if (playlist != null)
		{
			int track;
			if (trackIndex != -1)
			{
				track = trackIndex;
				showTrack(track);
			} else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1)
					{
						showTrack(track);
					}
				}
			}
		}
		// Re-read on each start, so a preference change made on the preferences screen applies on
		// return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		// The audio service is only bound here, and BIND_AUTO_CREATE creates it if needed. It is
		// started only when playback begins, through startAudioService.
		if (!audioServiceBound && !playerBindRequested)
		{
			playerBindRequested = true;
			//Bind to the audio service
			Intent serviceIntent = new Intent("com.ralsator.souratalkahfabdallahbasfar.audio.action.START", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound, so it keeps running beyond this binding.
		// When already bound, its files are reloaded directly, since no new connection callback
		// will come.
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			//Bind to the audio cache service
			Intent serviceIntent = new Intent("com.ralsator.souratalkahfabdallahbasfar.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(serviceIntent);
			bindService(serviceIntent, cacheConnection,
					Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else if (cacheBound && cacheService != null)
		{
			//Load the audio cache if it's been previously saved
			cacheService.switchFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast27392_cache.dat");
		}
		if (audioReceiver == null)
		{
			//Register to receive message from the audio service
			IntentFilter filter = new IntentFilter("com.ralsator.souratalkahfabdallahbasfar.broadcast.STATE_CHANGED");
			filter.addAction("com.ralsator.souratalkahfabdallahbasfar.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ralsator.souratalkahfabdallahbasfar.broadcast.POSITION_CHANGED");
			filter.addAction("com.ralsator.souratalkahfabdallahbasfar.broadcast.TRACK_CHANGED");
			filter.addAction("com.ralsator.souratalkahfabdallahbasfar.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (downloaderReceiver == null)
		{
			//Register to receive messages from the downloader service
			IntentFilter filter = new IntentFilter("com.ralsator.souratalkahfabdallahbasfar.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ralsator.souratalkahfabdallahbasfar.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ralsator.souratalkahfabdallahbasfar.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ralsator.souratalkahfabdallahbasfar.FileDownloader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (cacheReceiver == null)
		{
			// Register to receive messages from the audio cache service
			IntentFilter filter = new IntentFilter("com.ralsator.souratalkahfabdallahbasfar.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ralsator.souratalkahfabdallahbasfar.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ralsator.souratalkahfabdallahbasfar.AudioCache.broadcast.LOADED");
			filter.addAction("com.ralsator.souratalkahfabdallahbasfar.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.ralsator.souratalkahfabdallahbasfar.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ralsator.souratalkahfabdallahbasfar.AudioCache.broadcast.DELETED");
			filter.addAction("com.ralsator.souratalkahfabdallahbasfar.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ralsator.souratalkahfabdallahbasfar.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		// Usually does nothing until the audio service connects, because setupSeekBar needs
		// audioService.
		setupSeekBar();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Releases everything onStart acquired. The cache save runs first, while cacheService is still
	 * set.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		AudioCacheService.requestSaveCache(this, cacheService);
		// A bind that is still pending must be unbound too, hence the check on either flag.
		if (audioServiceBound || playerBindRequested)
		{
			unbindService(audioConnection);
			audioServiceBound = false;
			playerBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Views cached in fields are dropped here and looked up again after the next start.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Keeps references to the items whose visibility other methods change later. The share item is
	 * removed unless showShare is set, which is false in this class.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShare)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}
		// End SHARE MENU ITEM
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The goto item shows only when the lists match and the current index is set and differs
		// from the shown track.
		if (gotoCurrentItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(isCurrentList && (current != -1) && current != trackIndex);
			} else
			{
				gotoCurrentItem.setVisible(false);
			}
		}
		// The cancel item here also covers QUEUED, unlike in updateMenuItems.
		if (downloadEnabled && cacheService != null && playlist != null)
		{
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isCacheable = (item!=null && item.isCacheable() && !cacheService.isDownloaded(file));
			if (downloadItem != null)
			{
				downloadItem.setVisible(isCacheable && canDownload(file));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isCacheable && isQueuedOrDownloading(file));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(item != null && item.isCacheable() && cacheService.isDownloaded(file));
			}
		} else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * True for either QUEUED or DOWNLOADING; false without a cache service.
	 */
	private boolean isQueuedOrDownloading(String uri)
	{
		if (cacheService == null) return false;
		CacheItemState state = cacheService.getItemState(uri);
		return (state == CacheItemState.QUEUED || state == CacheItemState.DOWNLOADING);
	}

	/**
	 * Null and empty never match, so the "" that getCurrentFile returns with no item is never
	 * treated as the shown file.
	 */
	private boolean isCurrentFile(String file)
	{
		return (file != null && file.length() > 0 && file.equals(getCurrentFile()));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent audioIntent;
		switch (item.getItemId())
		{
			// Rewind acts on the playlist's current item, which may differ from the shown one. The
			// saved position is reset for that item, but the bar resets only when the shown track
			// is the one playing.
			case R.id.rewind:
				if (isPlaylistActive())
				{
					//Request that we restart playback of the current item
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							cacheService.setPlaybackPosition(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null)
					{
						if (isPlayingCurrentTrack())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			// Deletes directly when the cache service is bound, or asks the service to delete
			// through a DELETE intent otherwise.
			case R.id.delete:
				if (cacheService != null)
				{
					cacheService.deleteCachedFile(getCurrentFile());
				} else
				{
					audioIntent = new Intent("com.ralsator.souratalkahfabdallahbasfar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					audioIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI", getCurrentFile());
					startService(audioIntent);
				}
				return true;
			case R.id.goto_current_track:
			{
				// A current index of -1 falls through to the no_current_track toast; a missing
				// playlist shows error_no_playlist.
				int toastTextId = R.string.no_current_track;
				if (playlist != null)
				{
					// Only showTrack changes the shown index.
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						showTrack(currentIndex);
						return true;
					} else
					{
						// Inform the user that there is no selected item
					}
				} else
				{
					toastTextId = R.string.error_no_playlist;
				}
				Toast.makeText(this, toastTextId, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			case R.id.stop:
				if (isPlaylistActive())
				{
					//Request that we stop playback of the current item
					audioIntent = new Intent("com.ralsator.souratalkahfabdallahbasfar.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(audioIntent);
				}
				return true;
			// Builds "title (artist, album, date) uri", leaving out empty parts. For example,
			// title "Ep 1" with artist "A" and no album gives "Ep 1 (A, <date>) <uri>". The text
			// is wrapped in the listening_to string and sent with ACTION_SEND.
			case R.id.share:
				String shareText = "";
				String title = getTitle().toString();
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						title = audioItem.title;
						String artist = audioItem.author;
						String album = audioItem.album;
						String published = audioItem.published;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasPublished = (published != null && published.length() > 0);
						if (hasArtist || hasAlbum || hasPublished)
						{
							title += " (";
							if (hasArtist)
							{
								title += artist;
								if (hasAlbum)
								{
									title += ", " + album;
								}
								if (hasPublished)
								{
									Date d = DateParser.parse(published);
									if (d != null)
									{
										title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum)
							{
								title += album;
								if (hasPublished)
								{
									Date d = DateParser.parse(published);
									if (d != null)
									{
										title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasPublished)
							{
								Date d = DateParser.parse(published);
								if (d != null)
								{
									title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}
						shareText = title + " " + audioItem.uri;
					}
					title = shareText;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(shareIntent);
				return true;
			case R.id.cancel_download:
			{
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}
			// A plain download without autoplay, through either the bound service or a DOWNLOAD
			// intent.
			case R.id.download:
			{
				if (cacheService != null)
				{
					cacheService.startDownload(getCurrentFile(), false);
				} else
				{
					audioIntent = new Intent("com.ralsator.souratalkahfabdallahbasfar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					audioIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI", getCurrentFile());
					audioIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.AUTOPLAY", false);
					startService(audioIntent);
				}
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The numeric ids 11 to 19 are the ones addMenuItem adds in onCreateContextMenu, and each case
	 * handles its own id.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent audioIntent;
		switch (item.getItemId())
		{
			// Stream always uses STREAM mode, regardless of the playMode preference.
			case 14: //Stream
			{
				startPlayback(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				return true;
			}
			case 15: //Play - Download and Play or Play Offline Cache
			{
				startPlayback(playMode);
				getActivityTitleForAnalytics();
				return true;
			}
			case 16: //Pause
			{
				if (isPlayingCurrentTrack())
				{
					pausePlayback();
				}
				return true;
			}
			case 17: //Stop
			{
				if (isPlaylistActive())
				{
					//Request that we stop playback of the current item
					audioIntent = new Intent("com.ralsator.souratalkahfabdallahbasfar.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(audioIntent);
				}
				return true;
			}
			case 18: //Rewind
			{
				if (isPlaylistActive())
				{
					//Request that we restart playback from the beginning
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							cacheService.setPlaybackPosition(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null)
					{
						if (isPlayingCurrentTrack())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			}
			case 19: //Delete
			{
				if (cacheService != null)
				{
					cacheService.deleteCachedFile(getCurrentFile());
				} else
				{
					audioIntent = new Intent("com.ralsator.souratalkahfabdallahbasfar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					audioIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI", getCurrentFile());
					startService(audioIntent);
				}
				return true;
			}
			// The autoplay PendingIntent reopens this episode once the download finishes. It is
			// passed to the cache service, or put into the DOWNLOAD intent when the service is
			// unbound.
			case 11: //Download & Play
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// A fresh request code for each PendingIntent keeps the system from
						// reusing an earlier one with equal extras.
						int id = RequestCodes.next();
						PendingIntent autoPlayIntent = Podcast27392.createPendingIntent(this, playlist, trackIndex, audioItem.title, id);
						if (cacheService != null)
						{
							cacheService.startDownload(getCurrentFile(), false, true, autoPlayIntent);
						} else
						{
							audioIntent = new Intent("com.ralsator.souratalkahfabdallahbasfar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							audioIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI", getCurrentFile());
							audioIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.AUTOPLAY", true);
							audioIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(audioIntent);
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}
			case 12: //Download
			{
				if (cacheService != null)
				{
					cacheService.startDownload(getCurrentFile(), false);
				} else
				{
					audioIntent = new Intent("com.ralsator.souratalkahfabdallahbasfar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					audioIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI", getCurrentFile());
					audioIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.AUTOPLAY", false);
					startService(audioIntent);
				}
				return true;
			}
			case 13: //Cancel Download
			{
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Entries are added only when the cache service is bound and a playlist is present; otherwise
	 * only the header shows.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			boolean isCacheable = (item != null && item.isCacheable());
			// Offline means the item is not cacheable or already downloaded. Then only play, pause
			// and stop apply; the download and stream entries are for cacheable items not yet
			// downloaded.
			boolean isOffline = (!isCacheable || cacheService.isDownloaded(getCurrentFile()));
			if (!isOffline)
			{
				if (downloadEnabled)
				{
					if (canDownload(getCurrentFile()))
					{
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play); // Download & Play item
						addMenuItem(menu, 12, R.string.audio_context_menu_download); // Download item
					}
				}
				//If the current file is downloading or is queued up for downloading then
				//make the option for canceling the download present
				if (isQueuedOrDownloading(getCurrentFile()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				// Stream is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				CacheItemState fileState = cacheService.getItemState(getCurrentFile());
				boolean canStream = (fileState != CacheItemState.STREAMING &&
						fileState != CacheItemState.DOWNLOADING &&
						fileState != CacheItemState.DOWNLOADED &&
						fileState != CacheItemState.PLAYING &&
						fileState != CacheItemState.PAUSED);
				if (canStream)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else
			{
				// With no audio service, isPlayingCurrentTrack is false, so the condition
				// short-circuits and only Play is added.
				if (audioService == null)
				{
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else
				{
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is offered only when the bar is past 0.
			if (seekBar != null)
			{
				if (seekBar.getProgress() > 0)
				{
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
			}
			// Delete is offered for any downloaded file, offline or not.
			if (cacheService.isDownloaded(getCurrentFile()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
}
