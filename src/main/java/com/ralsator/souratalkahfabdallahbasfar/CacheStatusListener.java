/*
 * Single callback for each state change, keyed by the track's uri.
 */
package com.ralsator.souratalkahfabdallahbasfar;

/**
 * Told of every state change of an item of an AudioCacheMap.
 */
public interface CacheStatusListener {
	void onStatusChanged(String uri, CacheItem.CacheItemState state);
}
