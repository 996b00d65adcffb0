/*
 * Static checks for connectivity and external storage; isNetworkAvailable needs init() to have run
 * first, because it reads appContext.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks. They need the application context, which init() keeps; it is set
 * by AudioCacheService.onCreate, which every path to the cache runs through.
 */
public final class NetworkUtils {
	static Context appContext;

	private NetworkUtils() {
	}

	static void init(Context context) {
		// Keeping the application context rather than the caller's means a static field never
		// holds an Activity.
		appContext = context.getApplicationContext();
	}

	public static boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when there is no default network, which counts as offline.
		NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
		return (info != null) && info.isConnected();
	}

	// Downloaded files live on external storage, so they can be used only while it is mounted
	public static boolean isCachingAllowed() {
		return isStorageAvailable();
	}

	// Queued downloads start only with a network and somewhere to put the file
	public static boolean isQueueDownloadAllowed() {
		return isNetworkAvailable() && isStorageAvailable();
	}

	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
