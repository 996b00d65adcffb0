/*
 * Worker service that loads one cache file per intent, registers the map under its file name with
 * AudioCacheService, and reports the outcome as a local broadcast. The file name and the
 * MERGE_AND_DELETE flag go back unchanged, so receivers can match the reply to the request and act
 * on it.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map of the file FILENAME and registers it with AudioCacheService.putCacheMap,
 * then broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE passed back.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FILENAME");
		String result;
		try {
			AudioCacheMap cache = AudioCacheMap.read(this, filename);
			AudioCacheService.putCacheMap(filename, cache);
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcastIntent = new Intent("com.ralsator.souratalkahfabdallahbasfar.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FILENAME", filename);
		// An absent flag is echoed as false.
		broadcastIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.ralsator.souratalkahfabdallahbasfar.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
