/*
 * Deletes the paths on an AsyncTask worker thread and hands the result back to the callback on the
 * main thread through onPostExecute.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread. success is true when none of them is
 * left.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteResultCallback {
		void onResult(boolean success);
	}

	private final DeleteResultCallback callback;

	public FileDeleteTask(DeleteResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// A path that is already missing counts as deleted, and one failed delete doesn't stop
			// the remaining paths from being tried.
			if (file.exists() && !file.delete()) {
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onResult(success);
	}
}
