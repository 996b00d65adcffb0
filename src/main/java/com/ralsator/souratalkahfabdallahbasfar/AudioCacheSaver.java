/*
 * Worker service that saves the cache map registered under a file name to that file in the app's
 * files folder, then reports SAVED or ERROR as a local broadcast carrying the file name. Each
 * start is put in the foreground with a sync notification on the audio_cache channel before the
 * intent is queued.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file,
 * then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	private static final int NOTIFICATION_ID = 0x5a7e1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started through startForegroundService, so each start goes to the foreground at once
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync).build());
		// The parent queues the intent for onHandleIntent on its worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
		// ERROR covers both a name with no registered map and a failed write.
		String result = "ERROR";
		if (cache != null) {
			try {
				cache.write(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcastIntent = new Intent("com.ralsator.souratalkahfabdallahbasfar.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
