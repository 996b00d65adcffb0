/*
 * One playlist entry with its uri, texts, feed metadata and TrackType, passed between components
 * as a Parcelable. The boolean helpers classify it from the uri and the type: remote or local,
 * cacheable, stream-only, or playable only after download. isSameTrack matches tracks by uri,
 * title and type, so parcelled copies compare equal.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in intents and saved state, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entries the track_types arrays name. PODCAST is a remote list (an RSS feed
     * fetched over HTTP) that the playlist builder expands into AUDIO items.
     */
    public enum TrackType {
        AUDIO,
        ASSET,
        LIVE_STREAM,
        PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String author;
    /** The feed's pubDate as written there; DateParser reads it. */
    public String published;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public TrackType type;

    public AudioItem(final String uri, final String title, final String description, final TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them.
     */
    private AudioItem(final Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        author = in.readString();
        published = in.readString();
        duration = in.readInt();
        type = TrackType.valueOf(in.readString());
    }

    public static AudioItem empty() {
        // Empty strings and AUDIO, so callers can use the fields without null checks.
        return new AudioItem("", "", "", TrackType.AUDIO);
    }

    /**
     * A uri with a network scheme (http, https, ftp, ...); assets and local files have none.
     */
    public boolean hasRemoteUri() {
        return uri != null && uri.indexOf("://") > 0 && !uri.startsWith("file:");
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * A remote file that can be downloaded into the cache; a live stream has no end to download.
     */
    public boolean isCacheable() {
        // A live stream is never cacheable, even with a remote uri.
        return hasRemoteUri() && !type.isLiveStream();
    }

    public boolean isStreamOnly() {
        return type.isLiveStream();
    }

    public boolean isLocalOnly() {
        return !hasRemoteUri();
    }

    /**
     * A remote file the player cannot stream (ftp), so it plays only once downloaded.
     */
    public boolean isDownloadedOnly() {
        return isCacheable() && uri.startsWith("ftp:");
    }

    /**
     * The same track: same uri, title and type. A copy that went through a Parcel matches.
     */
    public boolean isSameTrack(final AudioItem other) {
        // Metadata such as artist or duration is ignored, so a copy with other metadata still
        // matches.
        return other != null && equal(uri, other.uri) && equal(title, other.title) && type == other.type;
    }

    public static boolean areSameTracks(final AudioItem a, final AudioItem b) {
        // Two nulls match; a null on only one side does not.
        return a == b || (a != null && a.isSameTrack(b));
    }

    private static boolean equal(final String a, final String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(author);
        dest.writeString(published);
        dest.writeInt(duration);
        // The type is written by name, which the Parcel constructor turns back into the enum with
        // valueOf.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
