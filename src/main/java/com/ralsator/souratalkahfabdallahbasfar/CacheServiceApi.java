/*
 * Read-only view of the cache: the saved position and the state for each uri.
 */
package com.ralsator.souratalkahfabdallahbasfar;

/**
 * What a client reads of the cache: the last playback position and the state of a uri.
 */
public interface CacheServiceApi {
	int getPlaybackPosition(String uri);

	CacheItem.CacheItemState getItemState(String uri);
}
