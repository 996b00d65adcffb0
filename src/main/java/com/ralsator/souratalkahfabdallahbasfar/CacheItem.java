/*
 * Tracks one cached audio track: its remote uri, its file name, its partial path, a downloaded
 * flag, its playback position and a CacheItemState whose label comes from string resources.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.content.Context;

/**
 * One entry of an AudioCacheMap, keyed by the remote uri of its track.
 */
public class CacheItem {
	public enum CacheItemState {
		NONE(R.string.cache_state_none),
		READY(R.string.cache_state_ready),
		QUEUED(R.string.cache_state_queued),
		DOWNLOADING(R.string.cache_state_downloading),
		DOWNLOADED(R.string.cache_state_downloaded),
		CANCELLED(R.string.cache_state_cancelled),
		ERROR(R.string.cache_state_error),
		PLAYING(R.string.cache_state_playing),
		STREAMING(R.string.cache_state_streaming),
		PAUSED(R.string.cache_state_paused),
		STOPPED(R.string.cache_state_stopped);

		/**
		 * Resolved only in getLabel, so the text always comes from the resources of the context
		 * passed in.
		 */
		private final int labelResId;

		CacheItemState(int labelResId) {
			this.labelResId = labelResId;
		}

		// The status text shown for this state
		public String getLabel(Context context) {
			return context.getString(labelResId);
		}
	}

	public String uri;
	/**
	 * Name of the downloaded file inside the cache directory.
	 */
	public String fileName;
	/**
	 * Starts empty rather than null, and empty() gives empty strings for uri and fileName too, so
	 * callers can read the fields without null checks.
	 */
	public String partialPath = "";
	public boolean downloaded;
	public CacheItemState state = CacheItemState.NONE;
	/**
	 * The last playback position of the track, in milliseconds.
	 */
	public int playbackPosition;

	public CacheItem(String uri, String fileName) {
		this.uri = uri;
		this.fileName = fileName;
	}

	public static CacheItem empty() {
		return new CacheItem("", "");
	}
}
