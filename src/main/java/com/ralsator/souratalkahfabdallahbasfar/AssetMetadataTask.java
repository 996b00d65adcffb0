/*
 * Reads a track's metadata in the background from a slice of an asset descriptor, using the
 * parent's readMetadata, and hands the result to the listener in onPostExecute. The retriever is
 * released and the descriptor closed whatever happens.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset opened by the caller; the descriptor is closed when done.
 */
public class AssetMetadataTask extends TrackMetadataTask<AssetFileDescriptor, TrackMetadata> {
    private final TrackMetadataListener listener;

    public AssetMetadataTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        final AssetFileDescriptor afd = params[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's bytes inside the package file
            // that the descriptor points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // An unreadable file gives no metadata.
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Receives null when the source could not be read.
        listener.onTrackMetadata(metadata);
    }
}
