/*
 * Holds the numbers and song title of one statistics read; the parser sets the public fields
 * directly and displays read them.
 */
package com.ralsator.souratalkahfabdallahbasfar;

/**
 * A SHOUTcast server's statistics for its stream, as its /7.html page gives them. empty() is the
 * one instance that stands for "no statistics".
 */
public class TrackInfo {
    /**
     * Built with default values, so the empty instance has every count at 0, streamStatus 0 and an
     * empty title.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    public int currentListeners;
    /** 0 when the stream is offline **/
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * @return  The title of the song on the air, or an empty string
     */
    public String getSongTitle() {
        return songTitle;
    }

    public void setSongTitle(String songTitle) {
        // Null becomes an empty string, so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }
}
