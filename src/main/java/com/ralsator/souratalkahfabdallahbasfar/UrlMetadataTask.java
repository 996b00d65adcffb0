/*
 * Reads the tags of a remote track in the background with MediaMetadataRetriever and reports a
 * TrackMetadata, or null on failure, to its TrackMetadataListener.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a track at a remote uri.
 */
public class UrlMetadataTask extends TrackMetadataTask<String, TrackMetadata> {
    private final TrackMetadataListener listener;

    public UrlMetadataTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload that takes a header map is the one for network uris; the map is empty,
            // so no extra request headers are sent.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // An unreachable or unreadable track gives no metadata.
            e.printStackTrace();
            return null;
        } finally {
            // Runs after readMetadata has copied the tags out, and on the failure path too, so
            // every run frees its retriever.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackMetadata(metadata);
    }
}
