package com.ralsator.souratalkahfabdallahbasfar;

/**
 * What a client reads of the cache: the last playback position (priority) and the state of a uri.
 */
public interface CacheServiceApi {
	int getItemPriority(String uri);

	CacheItem.CacheItemState getItemState(String uri);
}
