/*
 * Keeps per-uri cache state (download flag, state, playback position, partial path) in a
 * size-capped map in least-recently-used order, and saves or loads it as a versioned binary file.
 * Setters create items on demand through obtainItem, and putItem evicts the oldest items beyond
 * maxItems, deleting their downloaded files. All access to items takes this map's lock; the status
 * listener is called after the lock is released.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by uri, least recently used first. At most maxItems are
 * kept: adding one more pushes out the oldest, whose downloaded file is deleted. Downloaded files
 * live in the app's cache folder, named from their uri.
 */
public class AudioCacheMap {
	public interface FileDeleteCallback {
		void onDelete(String fromUri, String toPath, boolean success);
	}

	/**
	 * Shared stand-in for "no map"; AudioCacheService replaces it with a map of its own.
	 */
	public static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

	private static final int FILE_VERSION = 1;

	private final int maxItems;
	/**
	 * Access order: every get or put moves an entry to the end, so reading a position or state
	 * also counts as use, and iteration starts at the least recently used entry.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);
	public CacheStatusListener statusListener;
	public FileDeleteCallback deleteCallback;

	public AudioCacheMap(int maxItems, FileDeleteCallback deleteCallback) {
		this.maxItems = maxItems;
		this.deleteCallback = deleteCallback;
	}

	public synchronized CacheItem getCacheItem(String uri) {
		CacheItem item = items.get(uri);
		// An unknown uri gets CacheItem.empty() and is not added; only the setters create items.
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized boolean isInCache(String uri) {
		return items.containsKey(uri);
	}

	public synchronized int getPlaybackPosition(String uri) {
		return getCacheItem(uri).playbackPosition;
	}

	public synchronized void setPlaybackPosition(String uri, int position) {
		// Because it goes through obtainItem, any setter on a new uri can evict the oldest item.
		obtainItem(uri).playbackPosition = position;
	}

	/**
	 * The two steps take the lock separately, so another thread may act in between them.
	 */
	public void setPlaybackPositionAndState(String uri, int position, CacheItem.CacheItemState state) {
		setPlaybackPosition(uri, position);
		setItemState(uri, state);
	}

	public synchronized CacheItem.CacheItemState getItemState(String uri) {
		return getCacheItem(uri).state;
	}

	public void setItemState(String uri, CacheItem.CacheItemState state) {
		boolean changed;
		synchronized (this) {
			CacheItem item = obtainItem(uri);
			// Only a real change is reported, and the call is made outside the lock; the field is
			// read once, so a listener cleared in the meantime is not called through a null.
			changed = (item.state != state);
			item.state = state;
		}
		CacheStatusListener listener = statusListener;
		if (changed && (listener != null)) {
			listener.onStatusChanged(uri, state);
		}
	}

	public synchronized boolean isDownloaded(String uri) {
		return getCacheItem(uri).downloaded;
	}

	public synchronized void setItemDownloaded(String uri, boolean downloaded) {
		obtainItem(uri).downloaded = downloaded;
	}

	public String getCacheDirectory() {
		File dir = NetworkUtils.appContext.getExternalCacheDir();
		// The external cache is preferred, and the internal one is used when it is unavailable;
		// both need NetworkUtils.appContext to be set.
		return new File((dir != null) ? dir : NetworkUtils.appContext.getCacheDir(), "audio").getAbsolutePath();
	}

	public String getFilePath(String uri) {
		return getCacheDirectory() + File.separator + toFileName(uri);
	}

	/**
	 * Where a download is written until it is whole (HttpDownloader's partial file).
	 */
	public String getTempPath(String uri) {
		return getFilePath(uri) + ".partial";
	}

	public synchronized String getPartialPath(String uri) {
		return getCacheItem(uri).partialPath;
	}

	public synchronized void setPartialPath(String uri, String path) {
		obtainItem(uri).partialPath = path;
	}

	/**
	 * Takes the items of the other map, replacing this map's items of the same uri.
	 */
	public void mergeFrom(AudioCacheMap other) {
		List<CacheItem> otherItems;
		// The other map is copied under its own lock and merged under this one, so the two locks
		// are never held together.
		synchronized (other) {
			otherItems = new ArrayList<CacheItem>(other.items.values());
		}
		synchronized (this) {
			for (CacheItem item : otherItems) {
				putItem(item);
			}
		}
	}

	/**
	 * Reads a map written by write() from the app's files folder. A missing file is a
	 * FileNotFoundException.
	 */
	public static AudioCacheMap read(Context context, String filename) throws IOException {
		// Capacity comes from the current default size, not from the file: a file with more items
		// evicts its oldest ones while loading, which deletes their downloaded files.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			if (in.readInt() != FILE_VERSION) {
				throw new IOException("Unknown cache file version: " + filename);
			}
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				// Fields are read in the order write() puts them: uri, fileName, partialPath,
				// downloaded, state, position.
				CacheItem item = new CacheItem(in.readUTF(), in.readUTF());
				item.partialPath = in.readUTF();
				item.downloaded = in.readBoolean();
				// An unknown state name makes valueOf throw IllegalArgumentException, which this
				// method does not turn into an IOException.
				item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
				item.playbackPosition = in.readInt();
				map.putItem(item);
			}
		} finally {
			in.close();
		}
		return map;
	}

	/**
	 * Writes the items, oldest first, to the named file of the app's files folder.
	 */
	public synchronized void write(Context context, String filename) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			out.writeInt(FILE_VERSION);
			out.writeInt(items.size());
			// Iteration runs oldest first, so read() re-inserts the items in the same order and
			// keeps the recency order.
			for (CacheItem item : items.values()) {
				out.writeUTF(item.uri);
				out.writeUTF(item.fileName);
				out.writeUTF(item.partialPath);
				out.writeBoolean(item.downloaded);
				out.writeUTF(item.state.name());
				out.writeInt(item.playbackPosition);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * The file name is the uri with every character unsafe in a file name replaced; a name made
	 * this way maps to itself, so getFilePath also accepts an item's fileName.
	 */
	static String toFileName(String uri) {
		return uri.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	private CacheItem obtainItem(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem(uri, toFileName(uri));
			putItem(item);
		}
		return item;
	}

	private void putItem(CacheItem item) {
		items.put(item.uri, item);
		// Push out the least recently used items beyond maxItems
		Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
		// For example, with maxItems 2 holding A then B, putting C leaves size 3 and removes A;
		// with maxItems 0, as in emptyMap, every item is removed at once.
		while ((items.size() > maxItems) && it.hasNext()) {
			CacheItem oldest = it.next().getValue();
			it.remove();
			if (oldest.downloaded) {
				String path = getFilePath(oldest.uri);
				File file = new File(path);
				// A file that is already gone counts as deleted.
				boolean success = !file.exists() || file.delete();
				if (deleteCallback != null) {
					deleteCallback.onDelete(oldest.uri, path, success);
				}
			}
		}
	}
}
