/*
 * Callback through which the metadata tasks hand their result back to the screen that started
 * them.
 */
package com.ralsator.souratalkahfabdallahbasfar;

/**
 * Receives the result of AssetMetadataTask and UrlMetadataTask on the main thread: the metadata
 * read, or null when the track could not be read.
 */
public interface TrackMetadataListener {
    void onTrackMetadata(TrackMetadata metadata);
}
