/*
 * Shared helpers for AsyncTask subclasses that read track data. One turns a prepared
 * MediaMetadataRetriever into a TrackMetadata, and the other releases a retriever.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the tasks that collect track information in the background: AssetMetadataTask
 * and UrlMetadataTask (a TrackMetadata) and ShoutcastInfoTask (a TrackInfo). A cancelled task
 * reports nothing.
 */
public abstract class TrackMetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads title, album, artist and year from a retriever whose data source is set.
     */
    protected static TrackMetadata readMetadata(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a key the track does not carry, which is why each
        // TrackMetadata field may be null.
        return new TrackMetadata(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    protected static void release(MediaMetadataRetriever retriever) {
        // release is declared to throw IOException. The exception is printed and swallowed, so a
        // call from a finally block cannot replace the task's result with an exception.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
