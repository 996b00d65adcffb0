/*
 * Worker service that marks one key downloaded in a given cache file, saves that file, then
 * broadcasts SAVED or ERROR with every extra of the request copied back. The map comes from
 * AudioCacheService when it is registered there; otherwise it is read from disk or started empty
 * and then registered, so later requests and AudioCacheSaver see the same object.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded in the cache file AUDIO_CACHE_FILENAME (which is not the
 * current one of AudioCacheService) and saves that file. SAVED or ERROR carries the request's
 * extras back: KEY, PATH and the autoplay ones.
 */
public class AudioCacheUpdater extends IntentService {
	private static final int NOTIFICATION_ID = 0x5a7e2;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started through startForegroundService, so each start goes to the foreground at once
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.KEY");
		String result = "ERROR";
		try {
			// The registered map of that file, else the file itself, else a new map
			AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
			if (cache == null) {
				try {
					cache = AudioCacheMap.read(this, filename);
				} catch (FileNotFoundException e) {
					// A missing file starts an empty map of the default size; other read errors
					// end in ERROR.
					cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
				AudioCacheService.putCacheMap(filename, cache);
			}
			// The download flag is what isDownloaded and the player read; the state change also
			// reaches the map's status listener when one is set.
			cache.setItemDownloaded(key, true);
			cache.setItemState(key, CacheItem.CacheItemState.DOWNLOADED);
			cache.write(this, filename);
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent broadcastIntent = new Intent("com.ralsator.souratalkahfabdallahbasfar.AudioCacheUpdater.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying all extras returns KEY, PATH and the autoplay values without naming them here.
		broadcastIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
