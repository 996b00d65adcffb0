package com.ralsator.souratalkahfabdallahbasfar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns the cache map of the current cache file, and starts downloads, saves and loads through
 * other services. It stays in the foreground while the downloads it counted are pending.
 */
public class AudioCacheService extends Service implements CacheServiceApi {
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Each showForegroundNotification adds one. Each pending download that ends subtracts one, and
	 * at 0 the service saves and leaves the foreground.
	 */
	private int activeDownloadCount; // Number of foreground requests started and not yet finished
	private String currentFileName = "";
	private String queuedFileName = "";
	private String loadingFileName;
	/**
	 * Static, so it is shared by every instance of the service for the life of the process. It is
	 * created on the first putCacheMap and keyed by cache file name.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;
	private static final String PREFS_MARKER = "AudioCacheService";
	private FileDownloaderReceiver downloaderReceiver;
	private String savingFileName;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheMap.FileDeleteCallback deleteCallback = new AudioCacheMap.FileDeleteCallback() {
		@Override
		public void onDelete(String fromUri, String toPath, boolean success) {
			if (success) {
				broadcastDeleted(fromUri, toPath);
			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
	private CacheStatusListener statusCallback = new CacheStatusListener() {
		@Override
		public void onStatusChanged(String uri, CacheItem.CacheItemState state) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.ralsator.souratalkahfabdallahbasfar.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.STATUS", state.name());
			intent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FILE", uri);
			broadcastManager.sendBroadcast(intent); // Don't save here, just record the last change so we will save later
			if (statusListener != null) {
				statusListener.onStatusChanged(uri, state);
			}
		}
	};
	private long lastChangeTime;
	private long lastSaveTime;
	private Set<String> pendingDownloads;
	private CacheStatusListener statusListener;

	LocalBroadcastManager broadcastManager;

	static int getDefaultCacheSize() {
		return 1024;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		NetworkUtils.init(this);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Ensure notification channel has been created before trying to use it to send a notification
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel id must match the "audio_cache" id in getNotificationBuilder; on Android O
		// and later a notification for an unknown channel is not shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replace a missing or shared empty map with a new one
		if ((currentCache == null) || (currentCache == AudioCacheMap.emptyMap)) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
		}
		// Without this listener, state changes would not be broadcast or set lastChangeTime, so
		// saveIfChanged would find nothing to save.
		currentCache.statusListener = statusCallback;

		// Watch for FileDownloader broadcast results
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralsator.souratalkahfabdallahbasfar.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ralsator.souratalkahfabdallahbasfar.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.ralsator.souratalkahfabdallahbasfar.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.ralsator.souratalkahfabdallahbasfar.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.ralsator.souratalkahfabdallahbasfar.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		// Watch for AudioCacheSaver broadcast results
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralsator.souratalkahfabdallahbasfar.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.ralsator.souratalkahfabdallahbasfar.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.ralsator.souratalkahfabdallahbasfar.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFileName = "";
			}
		}

		// Watch for AudioCacheLoader broadcast results
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralsator.souratalkahfabdallahbasfar.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.ralsator.souratalkahfabdallahbasfar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.ralsator.souratalkahfabdallahbasfar.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.ralsator.souratalkahfabdallahbasfar.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}

		// Watch for AudioCacheUpdater broadcast results
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralsator.souratalkahfabdallahbasfar.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.ralsator.souratalkahfabdallahbasfar.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.ralsator.souratalkahfabdallahbasfar.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start intent must carry an action. START_NOT_STICKY also keeps the system from
		// restarting the service with a null intent.
		String action = intent.getAction();
		if (action.equals("com.ralsator.souratalkahfabdallahbasfar.AudioCache.action.START")) {
			// Nothing to do
		} else if (action.equals("com.ralsator.souratalkahfabdallahbasfar.AudioCache.action.SAVE_CACHE")) {
			// Save cache map to a file
			String filename = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FILENAME");
			// An empty or missing FILENAME falls back to the current file; if both are empty,
			// saveFile ignores the request.
			if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
				filename = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.ralsator.souratalkahfabdallahbasfar.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasChangedSinceSave()) {
				saveFile(filename);
			}
		} else if (action.equals("com.ralsator.souratalkahfabdallahbasfar.AudioCache.action.LOAD_CACHE")) {
			// Load cache map from a file
			String filename = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FILENAME");
			if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
				filename = currentFileName;
			}
			loadFile(filename);
		} else if (action.equals("com.ralsator.souratalkahfabdallahbasfar.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		} else if (action.equals("com.ralsator.souratalkahfabdallahbasfar.AudioCache.action.DOWNLOAD")) {
			// Download the file if necessary
			String fromUri = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.ralsator.souratalkahfabdallahbasfar.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.ralsator.souratalkahfabdallahbasfar.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ralsator.souratalkahfabdallahbasfar.extra.AUTOPLAY_INTENT");
			startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
		} else if (action.equals("com.ralsator.souratalkahfabdallahbasfar.AudioCache.action.DELETE")) {
			// Delete the downloaded file of a uri
			String fromUri = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		return START_NOT_STICKY; // Android shouldn't restart us if killed
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks for onRebind() when clients bind again
		return true;
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before currentCache is cleared further down, because their
		// handlers call currentCache without a null check.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFileName lets the final saveIfChanged below start a save even while
			// an earlier one is still running; the result of that save is no longer received here.
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// If the cache map has been modified, save it
		saveIfChanged();

		// The map can stay registered in the static cacheMaps after this service is gone, so its
		// callbacks into this instance are detached.
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteCallback = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * These accessors return neutral defaults (-1, NONE, "", an empty item, false) once onDestroy
	 * has cleared currentCache.
	 */
	@Override
	public final int getPlaybackPosition(String uri) {
		return (currentCache != null) ? currentCache.getPlaybackPosition(uri) : -1;
	}

	public final void setPlaybackPosition(String uri, int position) {
		if (currentCache != null) {
			currentCache.setPlaybackPosition(uri, position);
		}
	}

	public final void setPlaybackPositionAndState(String uri, int position, CacheItem.CacheItemState state) {
		if (currentCache != null) {
			currentCache.setPlaybackPositionAndState(uri, position, state);
		}
	}

	@Override
	public final CacheItem.CacheItemState getItemState(String uri) {
		return (currentCache != null) ? currentCache.getItemState(uri) : CacheItem.CacheItemState.NONE;
	}

	public final void setItemState(String uri, CacheItem.CacheItemState state) {
		if (currentCache != null) {
			currentCache.setItemState(uri, state);
		}
	}

	public final String getCacheDirectory() {
		return (currentCache != null) ? currentCache.getCacheDirectory() : "";
	}

	public final CacheItem getCacheItem(String fromUri) {
		return (currentCache != null) ? currentCache.getCacheItem(fromUri) : CacheItem.empty();
	}

	public final boolean isInCache(String fromUri) {
		return (currentCache != null) ? currentCache.isInCache(fromUri) : false;
	}

	public final boolean isDownloaded(String fromUri) {
		return (currentCache != null) ? currentCache.isDownloaded(fromUri) : false;
	}

	public final void setItemDownloaded(String fromUri, boolean save) {
		if (currentCache != null) {
			currentCache.setItemDownloaded(fromUri, save);
		}
	}

	public final String getFilePath(String fromUri) {
		return (currentCache != null) ? currentCache.getFilePath(fromUri) : "";
	}

	public final String getPartialPath(String fromUri) {
		return (currentCache != null) ? currentCache.getPartialPath(fromUri) : "";
	}

	/**
	 * Shorthand for a download without overwrite and without an autoplay intent.
	 */
	public final boolean startDownload(String fromUri, boolean autoPlay) {
		return startDownload(fromUri, false, autoPlay, null);
	}

	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
		boolean isOk = false;
		// A uri already in pendingDownloads returns true without going to the foreground again, so
		// one download is not counted twice.
		if (isPending(fromUri)) {
			isOk = true; // Already downloading
		} else {
			// Go to the foreground while the request is evaluated
			Notification notification = getNotificationBuilder().setContentText("").build();
			showForegroundNotification(notification);

			if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
				// Use an already downloaded file instead of downloading again
				boolean alreadyHaveFile = false;
				// With overwrite false, an entry marked downloaded is trusted only while its file
				// still exists on disk; otherwise the file is fetched again.
				if (!overwrite && currentCache.isDownloaded(fromUri)) {
					String path = currentCache.getFilePath(fromUri);
					File file = new File(path);
					if (file.exists()) {
						alreadyHaveFile = true;
						currentCache.setItemState(fromUri, CacheItem.CacheItemState.READY);
						broadcastAlreadyInCache(fromUri, path);
						isOk = true;
					}
				}

				if (!alreadyHaveFile) {
					// Without a network nothing is queued and the method returns false.
					if (NetworkUtils.isNetworkAvailable()) {
						// Start downloading the file
						currentCache.setItemState(fromUri, CacheItem.CacheItemState.QUEUED);
	
						File cacheDir = new File(currentCache.getCacheDirectory());
						cacheDir.mkdirs();
	
						String partialPath = currentCache.getTempPath(fromUri);
						currentCache.setPartialPath(fromUri, partialPath);
	
						Intent intent = new Intent(this, FileDownloader.class);
						intent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI", fromUri);
						intent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TO_PATH", currentCache.getFilePath(fromUri));
						intent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.ACCEPT_HEADER", "audio/*");
						intent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.AUTOPLAY", autoPlay);
						// The current cache file name travels with the download so its result can
						// be matched to this map, or handed to AudioCacheUpdater if another file
						// is current by then.
						intent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.AUDIO_CACHE_FILENAME", currentFileName);
						intent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TIMESTAMP", System.currentTimeMillis());
						if (autoPlayIntent != null) {
							intent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.AUTOPLAY_INTENT", autoPlayIntent);
						}
						intent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.OVERWRITE", false);
						ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
						unacceptableMimeTypes.add("text/html");
						intent.putStringArrayListExtra("com.ralsator.souratalkahfabdallahbasfar.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

						startService(intent);

						// Wait for results of download before leaving the foreground
						addPendingDownload(fromUri);
						isOk = true;
					}
				}
			}

			// A request that queued no download ends here, and its count with it
			if (!isPending(fromUri)) {
				activeDownloadCount--;
				if (activeDownloadCount <= 0) {
					activeDownloadCount = 0;
					stopForeground(true);
				}
			}
		}
		return isOk;
	}

	public final boolean deleteCachedFile(String fromUri) {
		boolean isOk = false;
		if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
			// A delete needs an entry marked downloaded. isOk is then true even when the path is
			// empty.
			if (currentCache.isDownloaded(fromUri)) {
				String path = currentCache.getFilePath(fromUri);
				if (path != null && (path.length() > 0)) {
					File file = new File(path);
					if (file.exists()) {
						// A FileDeleteTask removes the file, and the map is updated only from its
						// result.
						FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
							@Override
							public void onResult(boolean success) {
								if (success) {
									// Mark as no longer downloaded
									currentCache.setItemDownloaded(fromUri, false);
									currentCache.setItemState(fromUri, CacheItem.CacheItemState.READY);
									broadcastDeleted(fromUri, path);
								} else {
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						deleteTask.execute(path);
					} else {
						// No file to delete, just mark as no longer downloaded
						currentCache.setItemDownloaded(fromUri, false);
						currentCache.setItemState(fromUri, CacheItem.CacheItemState.READY);
					}
				}
				isOk = true;
			}
		}
		return isOk;
	}

	public final void cancelDownload(String fromUri) {
		if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
			CacheItem.CacheItemState state = currentCache.getItemState(fromUri);
			// Only queued or downloading items are cancelled, by sending a CANCEL action to
			// FileDownloader.
			if ((state == CacheItem.CacheItemState.QUEUED) || (state == CacheItem.CacheItemState.DOWNLOADING)) {
				// Cancel download
				Intent cancelIntent = new Intent("com.ralsator.souratalkahfabdallahbasfar.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI", fromUri);
				cancelIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(cancelIntent);
			} // otherwise file not downloading or queued, so nothing to cancel
		}
	}

	public final void switchFile(String filename) {
		// filename must not be null; an empty name is ignored.
		if (filename.length() > 0) {
			if (currentCache != null) {
				// If caches are the same, don't do anything
				if (filename.equals(currentFileName)) {
					return;
				}

				// Without a current file, merge the current cache into the new one
				if ((currentFileName == null) || (currentFileName.length() <= 0)) {
					switchCache(filename, true);
					return;
				}

				// Save the current file before switching
				saveCurrent();
			}
			// When currentCache is null, the service switches to the target without merging.
			switchCache(filename, false);
		}
	}

	public final void loadAndMerge(String filename) {
		// filename must not be null. Empty names, names marked not found and the current file are
		// skipped.
		if ((filename.length() > 0) && !isMarkedNotFound(this, filename) && !filename.equals(currentFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FILENAME", filename);
			intent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	// Cache maps shared by file name
	public static AudioCacheMap getCacheMap(String filename) {
		// Null or empty names, or no map registered yet, give null.
		return ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) ? cacheMaps.get(filename) : null;
	}

	/**
	 * A null map removes the entry; null or empty names are ignored.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
		if ((filename != null) && (filename.length() > 0)) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(filename, cacheMap);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * With an instance at hand, the save happens directly. Otherwise the intent reaches a running
	 * instance if there is one; a newly created instance has recorded no change, so
	 * ONLY_IF_CHANGED makes it skip the save.
	 */
	static void requestSaveCache(Context context, AudioCacheService service) {
		if (service != null) {
			service.saveIfChanged();
		} else {
			Intent saveIntent = new Intent("com.ralsator.souratalkahfabdallahbasfar.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.ONLY_IF_CHANGED", true);
			context.startService(saveIntent);
		}
	}

	/**
	 * The key is "notfound_" plus the file name, for example "notfound_x" for "x", kept in the
	 * private preferences named by PREFS_MARKER.
	 */
	private static boolean isMarkedNotFound(Context context, String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_MARKER, Context.MODE_PRIVATE);
			String markerName = "notfound_" + filename;
			return (prefs != null) && prefs.getBoolean(markerName, false);
		}
		return false;
	}

	private static void markNotFound(Context context, String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_MARKER, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					String markerName = "notfound_" + filename;
					editor.putBoolean(markerName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The save goes under currentFileName; with no current file name nothing happens.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			startSave(currentFileName, currentCache);
		}
	}

	final void loadFile(String filename) {
		// A load already running for the same name is not started again; the loader's results
		// clear loadingFileName.
		if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFileName))) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FILENAME", filename);
			loadingFileName = filename;
			startService(intent);

			// Clear the queued file setting, we are about to load it
			if (filename.equals(queuedFileName)) {
				queuedFileName = "";
			}
		}
	}

	/**
	 * currentFileName is always set at the end, even while the new map is still loading.
	 */
	private void switchCache(String filename, boolean mergeCurrent) {
		// A registered map is reused as is. Otherwise a new map stands in for it and a load is
		// started, and its LOADED result calls back here with merging on.
		AudioCacheMap cache = getCacheMap(filename);
		if (cache == null) {
			// No cache for this file yet, create a new one, holding the current items when merging
			AudioCacheMap previous = currentCache;
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
			if (mergeCurrent && (previous != null)) {
				currentCache.mergeFrom(previous);
			}

			// Report status changes of the new cache through this service
			currentCache.statusListener = statusCallback;

			// Register the new cache so it is found until the file is loaded
			putCacheMap(filename, currentCache);

			// Begin loading the cache from its file
			loadFile(filename);
		} else {
			cache.deleteCallback = deleteCallback;
			cache.statusListener = statusCallback; // must set every time loaded from file, the callback pointer is not saved/restored

			// Merge the current cache items into the cache being switched to
			if (mergeCurrent && (currentCache != null) && (cache != currentCache)) {
				cache.mergeFrom(currentCache);
			}
			currentCache = cache;
		}
		currentFileName = filename;
	}

	private void saveCurrent() {
		putCacheMap(currentFileName, currentCache);
		saveFile(currentFileName);
	}

	private void saveFile(String filename) {
		startSave(filename, currentCache);
	}

	private void startSave(String filename, AudioCacheMap cache) {
		// Null or empty names and a null map do nothing. A save already running under the same
		// name is not repeated, even if the map has changed since.
		if ((filename != null) && (filename.length() > 0)) {
			if (cache != null) {
				// Only start a save if this file is not already being saved
				if (!filename.equals(savingFileName)) {
					Intent intent = new Intent(this, AudioCacheSaver.class);

					// Register the map so the saver can find it by file name
					putCacheMap(filename, cache);

					intent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FILENAME", filename);
					savingFileName = filename;
					// ContextCompat uses startForegroundService on Android O and later, so
					// AudioCacheSaver has to call startForeground soon after it starts.
					ContextCompat.startForegroundService(this, intent);
				}
			}
		} // otherwise, no current file, don't do anything
	}

	/**
	 * Every call counts one more active request. The same notification id is used for progress
	 * updates, so they replace this notification instead of adding another.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Both times start at 0, so a fresh instance reports no change. lastChangeTime moves on every
	 * item status change and after a load or merge. lastSaveTime moves only when a SAVED result
	 * for savingFileName arrives, so a cancelled or failed save leaves the map counted as changed
	 * and the next check saves again.
	 */
	private boolean hasChangedSinceSave() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * The set is created on first use and set back to null by the receivers once empty; adding a
	 * uri twice keeps one entry.
	 */
	private void addPendingDownload(String uri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(uri);
	}

	final boolean isPending(String uri) {
		return ((pendingDownloads != null) && (uri != null) && (pendingDownloads.contains(uri)));
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// The builder is built once and reused, so text and progress set for one download stay
			// on it until replaced.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Receives FileDownloader results. Each handler uses currentCache without a null check, which
	 * relies on onDestroy unregistering this receiver first.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isDownloadingCurrentCache = false;

			// Check whether the download belongs to the cache map currently managed
			String matchFilename = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.AUDIO_CACHE_FILENAME");
			// A result belongs to the current map when it was started under the current file name.
			// Results started under other names are still handled below when their uri is in the
			// current map.
			if ((matchFilename != null) && matchFilename.equals(currentFileName)) {
				isDownloadingCurrentCache = true;
			}

			if ("com.ralsator.souratalkahfabdallahbasfar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// Only handle files of the current cache
					if (isDownloadingCurrentCache || currentCache.isInCache(fromUri)) {
						// Update the item to indicate it is currently downloading
						String toPath = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TO_PATH");
						currentCache.setItemState(fromUri, CacheItem.CacheItemState.DOWNLOADING);

						// Add the downloading uri to set of pending downloads we are waiting on
						addPendingDownload(fromUri);

						// Pass on the message that the item is downloading now, not still queued to download
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ralsator.souratalkahfabdallahbasfar.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI", fromUri);
						broadcastIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}

			if ("com.ralsator.souratalkahfabdallahbasfar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// Only handle files of the current cache
					boolean wasPending = false;
					if (isDownloadingCurrentCache || currentCache.isInCache(fromUri)) {
						// Mark file as downloaded, update the state
						String toPath = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TO_PATH");
						currentCache.setItemDownloaded(fromUri, true);
						currentCache.setItemState(fromUri, CacheItem.CacheItemState.DOWNLOADED);

						// Check for autoplay being requested when this download finished
						boolean autoPlay = intent.getBooleanExtra("com.ralsator.souratalkahfabdallahbasfar.extra.AUTOPLAY", false);
						if (autoPlay) {
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ralsator.souratalkahfabdallahbasfar.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// If it was downloading in the current cache, or is pending any other way, mark as not pending any longer
						wasPending = isDownloadingCurrentCache || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Broadcast that the file is now available
						broadcastDownloaded(fromUri, toPath);

						// If this download was pending, decrement the active download count
						if (wasPending) {
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								// Clamping matters: a surplus result would otherwise leave the
								// count negative, and with two later requests the first one to end
								// would stop the foreground while the other is still pending.
								activeDownloadCount = 0;

								// Save the changed cache map before leaving the foreground
								saveIfChanged();

								stopForeground(true);
							}
						}
					}

					// Downloads of another cache map are handed to the AudioCacheUpdater service
					if (!isDownloadingCurrentCache) {
						// This applies only to downloads started under another cache file name.
						// The updater is started with SET_DOWNLOADED for that name, and its SAVED,
						// CANCELLED or ERROR result is handled by AudioCacheUpdaterReceiver.
						String toPath = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TO_PATH");
						if ((matchFilename != null) && (matchFilename.length() > 0) && (fromUri != null) && (fromUri.length() > 0) && (toPath != null) && (toPath.length() > 0)) {
							Intent updateIntent = new Intent("com.ralsator.souratalkahfabdallahbasfar.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

							// Pass on all extras of the download result, including the autoplay ones
							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}

							// The download's extras are copied first, so these puts override any
							// values of the same name.
							updateIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.AUDIO_CACHE_FILENAME", matchFilename);
							updateIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.KEY", fromUri);
							updateIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.PATH", toPath);

							// Start the update service
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}

			if ("com.ralsator.souratalkahfabdallahbasfar.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// Only handle files of the current cache
					if (isDownloadingCurrentCache || currentCache.isInCache(fromUri)) {
						// Show the download progress in the notification
						long bytes = intent.getLongExtra("com.ralsator.souratalkahfabdallahbasfar.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TO_PATH");
						Notification notification = getNotificationBuilder().setContentText(""
								+ ((toPath != null)
								? toPath.substring(toPath.lastIndexOf('/') >= 0 ? toPath.lastIndexOf('/') + 1 : toPath.lastIndexOf('\\') >= 0 ? toPath.lastIndexOf('\\') + 1 : 0)
								: ""))
								.setProgress((int) totalBytes, (int) bytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			if ("com.ralsator.souratalkahfabdallahbasfar.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// Only handle files of the current cache
					if (isDownloadingCurrentCache || currentCache.isInCache(fromUri)) {
						// Show the item as cancelled
						currentCache.setItemState(fromUri, CacheItem.CacheItemState.CANCELLED);

						// If it was downloading in the current cache, or is pending any other way, mark as not pending any longer, and decrement active pending count
						boolean wasPending = isDownloadingCurrentCache || isPending(fromUri);
						if (wasPending) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;

								// Save the changed cache map before leaving the foreground
								saveIfChanged();

								stopForeground(true);
							}
						}
					}
				}
			}

			if ("com.ralsator.souratalkahfabdallahbasfar.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// Only handle files of the current cache
					if (isDownloadingCurrentCache || currentCache.isInCache(fromUri)) {
						// Update item status
						currentCache.setItemState(fromUri, CacheItem.CacheItemState.ERROR);

						// Pass on the error
						String errorMessage = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.ralsator.souratalkahfabdallahbasfar.AudioCache.broadcast.ERROR");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.ERROR_MESSAGE", errorMessage);
							broadcastIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FILE", fromUri);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							broadcastError();
						}

						// If it was downloading in the current cache, or is pending any other way, mark as not pending any longer, and decrement active pending count
						boolean wasPending = isDownloadingCurrentCache || isPending(fromUri);
						if (wasPending) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;

								// Save the changed cache map before leaving the foreground
								saveIfChanged();

								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Receives AudioCacheSaver results; only the file held in savingFileName is handled.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ralsator.souratalkahfabdallahbasfar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FILENAME");
				// Only handle the save started by this service
				if ((filename != null) && filename.equals(savingFileName)) {
					// Remember when the save occurred
					lastSaveTime = System.currentTimeMillis();

					// Broadcast that the cache was saved
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ralsator.souratalkahfabdallahbasfar.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);

					// If another file is queued to be loaded, do that now
					savingFileName = "";
					if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}

			if ("com.ralsator.souratalkahfabdallahbasfar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FILENAME");
				// Only handle the save started by this service
				if ((filename != null) && filename.equals(savingFileName)) {
					broadcastCancelled(filename);

					// If another file is queued to be loaded, do that now
					savingFileName = "";
					if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}

			if ("com.ralsator.souratalkahfabdallahbasfar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FILENAME");
				// Only handle the save started by this service
				if ((filename != null) && filename.equals(savingFileName)) {
					broadcastError();

					// If another file is queued to be loaded, do that now
					savingFileName = "";
					if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}

	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		// Pass on the message that this download was skipped because the file was already available
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ralsator.souratalkahfabdallahbasfar.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ralsator.souratalkahfabdallahbasfar.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		// Broadcast that a downloaded file was deleted
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ralsator.souratalkahfabdallahbasfar.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(String filename) {
		// Broadcast that saving or loading the cache was cancelled
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ralsator.souratalkahfabdallahbasfar.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastError() {
		// Broadcast a failure without a message
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ralsator.souratalkahfabdallahbasfar.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastErrorMessage(String fromUri, String errorMessage) {
		// Broadcast a failure with a message describing what happened
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ralsator.souratalkahfabdallahbasfar.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.ERROR_MESSAGE", errorMessage);
		broadcastIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastLoaded(String filename) {
		// Broadcast that the cache was loaded
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ralsator.souratalkahfabdallahbasfar.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Receives AudioCacheLoader results. MERGE_AND_DELETE results come from loadAndMerge, the
	 * others from loadFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralsator.souratalkahfabdallahbasfar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.ralsator.souratalkahfabdallahbasfar.extra.MERGE_AND_DELETE", false)) {
						// This file was loaded only to be merged and then deleted
						boolean merged = false;
						if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFileName)) {
							AudioCacheMap cache = getCacheMap(filename);
							if (cache != null) {
								if (cache != null) {
									cache.deleteCallback = deleteCallback;
									cache.statusListener = statusCallback; // must set every time loaded from file, the callback pointer is not saved/restored
									// The loaded map absorbs the current items and becomes the
									// current map, registered under currentFileName; nothing is
									// registered when currentFileName is empty.
									if (cache != currentCache && currentCache != null) {
										cache.mergeFrom(currentCache);
									}
									currentCache = cache;
									putCacheMap(currentFileName, currentCache); // the merged map now belongs to the current file
								}

								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
										@Override
										public void onResult(boolean success) {
										}
									});
									deleteTask.execute(path);
								}

								// Marking the file not found and dropping it from cacheMaps keeps
								// loadAndMerge from loading it again.
								markNotFound(AudioCacheService.this, filename);
								if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
									cacheMaps.remove(filename);
								}
								merged = true;
							}
						}

						if (merged) {
							// Remember so it gets saved later
							lastChangeTime = System.currentTimeMillis();

							// Broadcast that the cache was loaded
							broadcastLoaded(filename);
						}
					} else {
						if (filename.equals(currentFileName)) {
							switchCache(filename, true);
		
							// Clear the queued file setting, the file is now loaded
							if (filename.equals(queuedFileName)) {
								queuedFileName = "";
							}
		
							// Remember so it gets saved later
							lastChangeTime = System.currentTimeMillis();

							// Broadcast that the cache was loaded
							broadcastLoaded(filename);
		
							loadingFileName = "";
						}
					}
				}
			}

			if ("com.ralsator.souratalkahfabdallahbasfar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);

					loadingFileName = "";
				}
			}

			if ("com.ralsator.souratalkahfabdallahbasfar.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FILENAME");
				// In merge mode a missing file is only marked, so later loadAndMerge calls skip
				// it; nothing is broadcast.
				if (intent.getBooleanExtra("com.ralsator.souratalkahfabdallahbasfar.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();

						loadingFileName = "";
					}
				}
			}

			if ("com.ralsator.souratalkahfabdallahbasfar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FILENAME");
				// Errors of merge loads are not reported.
				if (!intent.getBooleanExtra("com.ralsator.souratalkahfabdallahbasfar.extra.MERGE_AND_DELETE", false)) {
					// Only report errors of the load started by this service
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();

						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Receives results for downloads that FileDownloaderReceiver handed over to AudioCacheUpdater.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ralsator.souratalkahfabdallahbasfar.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					String path = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.PATH");

					// Autoplay the file if requested
					boolean autoPlay = intent.getBooleanExtra("com.ralsator.souratalkahfabdallahbasfar.extra.AUTOPLAY", false);
					if (autoPlay) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ralsator.souratalkahfabdallahbasfar.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// If it is pending, mark as not pending any longer
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Broadcast that the file is now available
						broadcastDownloaded(key, path);

						// Decrement the active download count
						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;

							// Save the changed cache map before leaving the foreground
							saveIfChanged();

							stopForeground(true);
						}
					} else {
						// Broadcast that the file is now available
						broadcastDownloaded(key, path);
					}
				}
			}

			// Cancelled and failed updates only end the pending bookkeeping; nothing is broadcast.
			if ("com.ralsator.souratalkahfabdallahbasfar.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					// If it is pending, mark as not pending any longer, and decrement active pending count
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;

							// Save the changed cache map before leaving the foreground
							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}

			if ("com.ralsator.souratalkahfabdallahbasfar.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					// If it is pending, mark as not pending any longer, and decrement active pending count
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;

							// Save the changed cache map before leaving the foreground
							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}

		}
	}
}
