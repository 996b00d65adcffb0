/*
 * Immutable holder of four track tags, set once in the constructor; a tag the source lacks stays
 * null, so readers must check each field.
 */
package com.ralsator.souratalkahfabdallahbasfar;

/**
 * Title, album, artist and year read from a track's own metadata. Any of them may be null.
 */
public class TrackMetadata {
    public final String title;
    public final String album;
    public final String artist;
    public final String year;

    public TrackMetadata(String title, String album, String artist, String year) {
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }
}
