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

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each step
 * stores its status in private preferences, so other components can poll it through readStatus and
 * the isXxx helpers.
 */
public class Podcast27392_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX =
			"com.sampledev.souratalkahfabdallahbasfar.Podcast27392.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME =
			"com.sampledev.souratalkahfabdallahbasfar.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.sampledev.souratalkahfabdallahbasfar.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID =
			"com.sampledev.souratalkahfabdallahbasfar.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.sampledev.souratalkahfabdallahbasfar.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.sampledev.souratalkahfabdallahbasfar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.sampledev.souratalkahfabdallahbasfar.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.sampledev.souratalkahfabdallahbasfar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_STATUS =
			"com.sampledev.souratalkahfabdallahbasfar.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.sampledev.souratalkahfabdallahbasfar.PlaylistManager.extra.PLAYLIST_ID";

	// Keys used in Settings:
	private static final String PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives the service instance. LOAD and EXPAND replace it with their result;
	 * EXPAND and SAVE read it as their input.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The global (app wide) LocalBroadcastManager instance.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Instance of PlaylistFile used to save/load playlists.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	/**
	 * Instance of PlaylistBuilder used to expand playlists.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Only ever set to true, by ACTION_CANCEL in onStartCommand, and never reset. Once cancelled,
	 * this instance also treats any later LOAD or EXPAND as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Constructs a utility object that is responsible for unique tasks such as saving, loading and
	 * expanding playlists.
	 */
	public Podcast27392_PlaylistManager() {
		super("Podcast27392_PlaylistManager");
	}

	/**
	 * Create a new Intent to start the PlaylistManager service for loading a playlist from a file.
	 * @param context - The Context to be used for creating the Intent.
	 * @param filename - The name of the file from which the playlist is to be loaded.
	 * @return The Intent for starting the PlaylistManager service for loading a playlist from a file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast27392_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the
		// file whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return intent;
	}

	/**
	 * Loads a playlist from the specified file.
	 * This method should be called directly ONLY if it is called from the non-UI thread, otherwise
	 * it should be called via the service's Intent with the ACTION_LOAD action.
	 * @param filename The name of the file from which the playlist data is to be read.
	 * @return The loaded Playlist or null if a playlist could not be loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null) {
			try {
				// Taken before open(), so time spent opening is not counted in the age.
				long currentTime = System.currentTimeMillis();

				playlistFile.open(this, filename);

				if (!playlistFile.isCancelled() && !playlistFile.isDone()) {
					long age = currentTime - playlistFile.timestamp;

					// maxAge <= 0 means no limit. A negative age, from a timestamp in the future,
					// counts as stale. With maxAge 86400000 and a file written 90000000 ms ago,
					// the result is STALE.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = playlistFile.read(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Same preference file that putStatus writes, named by ACTION_PREFIX without its trailing
		// dot.
		SharedPreferences settings = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_STATUS)) {
				// A stored string that is not a PlaylistStatus name makes valueOf throw.
				status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist to a file.
	 * This method should be called directly ONLY if it is called from the non-UI thread, otherwise
	 * it should be called via the service's Intent with the ACTION_SAVE action.
	 * @param playlist The playlist to be saved.
	 * @param filename The name of the file to which the playlist data is to be written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails up front with ERROR_SAVING and an
		// error broadcast.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistFile = new Playlist.PlaylistFile(playlist);

		if (playlistFile != null) {
			try {
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename,null);
			}
		}
	}

	/**
	 * Keeps the field and the persisted copy in step. Other components see only the persisted
	 * copy.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		putStatus(PREF_STATUS, s);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent fileSavedIntent = new Intent();
		fileSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
		fileSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		fileSavedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(fileSavedIntent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();

		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failures apart by this status, so setStatus must run before
		// broadcastError.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Checks whether a playlist is currently being expanded.
	 *
	 * @return true if the playlist is currently being expanded, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks whether a playlist is currently being loaded or expanded.
	 *
	 * @return true if the playlist is currently being loaded or expanded, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Checks whether a playlist is currently being saved or expanded.
	 *
	 * @return true if the playlist is currently being saved or expanded, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Pending or running file work is cancelled, except during a save, so that a write is not
		// cut short.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
			if (playlistFile.isRunning() || playlistFile.isPending()) {
				playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles the Intents given to the service, which is to say: loading, expanding and saving
	 * playlists.
	 * @param intent The Intent that started the service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the
				// extra is absent; createLoadIntent always sets 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				Playlist playlist = null;
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
					return;
				}
				else {
					// Load the playlist from the file:
					playlist = loadPlaylist(filename, maxAge);
					// Checked after loading: a cancelled load reports CANCELLED_LOADING through
					// ACTION_ERROR even if the file was read.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}

				if (playlist != null) {
					if (playlist != null) {
						// Broadcast the loaded playlist:
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting, so receivers can fetch it with
						// getSharedPlaylist on receipt.
						sharedPlaylist = playlist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				} else {
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
					// file was cancelled or done after open.
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Builds a new playlist from four string-array resources. It keeps the id, title,
				// description, image, author and category of sharedPlaylist.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = sharedPlaylist;
				String playlistId = null;
				String[] filesList = null;
				String[] titlesList = null;
				String[] descriptionsList = null;
				String[] trackTypesList = null;
				boolean saveAfterExpanding = false;

				if (playlist != null) {
					playlistId = playlist.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and the later save then fails with
					// ERROR_SAVING.
					saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id,
									playlist.title);
							if (expander != null) {
								filesList = resources.getStringArray(filesResId);
								titlesList = resources.getStringArray(titlesResId);
								descriptionsList = resources.getStringArray(descriptionsResId);
								trackTypesList = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.activityClassName = playlist.activityClassName;
								expander.activityNameFragment = playlist.activityNameFragment;

								playlist = expander
										.addTracks(filesList, titlesList, descriptionsList,
												trackTypesList).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					// The builder can be cancelled from the main thread while building. In that
					// case nothing is broadcast as expanded and nothing is saved.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the built playlist, so a play request waiting for this
					// list starts on the expanded episodes.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast and before the save below, both of which
						// rely on the new playlist.
						sharedPlaylist = playlist;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}

					if (saveAfterExpanding) {
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						// Save the expanded playlist to the file:
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With no sharedPlaylist, savePlaylist turns this into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = sharedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Save the loaded playlist to the file:
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handled here on the main thread, because onHandleIntent runs queued intents in turn
			// and would reach a cancel only after the current work.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if (playlistFile != null) {
					playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The CANCEL intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
