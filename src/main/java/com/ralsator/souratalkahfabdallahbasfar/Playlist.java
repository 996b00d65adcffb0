/*
 * Holds an ordered list of AudioItems with a current index, and moves through it in sequential or
 * shuffled order under a repeat mode. PlaylistBuilder fills a list from parallel string arrays,
 * fetching RSS feeds for PODCAST entries, and build() copies its fields into a new Playlist.
 * PlaylistFile saves a Playlist as JSON with a timestamp and reads it back; open() must come
 * before read(), since read() parses the JSON that open() kept. Both helpers report PENDING,
 * RUNNING or DONE so other threads can poll their progress.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its current index, shuffle order and repeat mode. The screens and the
 * player service share one instance, so it is changed on the main thread only.
 */
public class Playlist {

    /**
     * Used by moveToNext and moveToPrevious: OFF stops at either end, ALL_TRACKS wraps around, and
     * ONE_TRACK wraps as well but replays the current track on an automatic advance.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Under SHUFFLE the play order follows shuffleOrder, which positionOf remakes whenever its
     * size no longer matches items.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * MANUAL is a next request from the user, AUTOMATIC the end of a track. Only the end of a
     * track repeats the same track under ONE_TRACK.
     */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Only carried through build() and the JSON file; nothing in this class acts on it.
     */
    public enum PlaylistLoadMode {
        AUTOMATIC,
        MANUAL
    }

    /** Where the work of a builder or a playlist file stands. */
    private enum State {
        PENDING,
        RUNNING,
        DONE
    }

    /**
     * Identity for isSameAs: two playlists whose ids are null count as the same only when they are
     * one object.
     */
    public String id;
    public String title;
    public String description;
    public String subtitle;
    public String trackTypes;
    public String metadata;
    public String imageUrl;
    public String author;
    public String category;
    /** The asset folder of ASSET items; null means the uri is the asset path. */
    public String folder;
    /**
     * build() replaces this with a copy of the builder's list, so later builder calls don't reach
     * the playlist.
     */
    public List<AudioItem> items = new ArrayList<>();
    /** The play order under SHUFFLE: a permutation of the item indexes. */
    public List<Integer> shuffleOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
    /**
     * Only set in this class when a playlist is restored from JSON.
     */
    public AudioService.PlayerState state = AudioService.PlayerState.Stopped;
    /** The screen that started the list. */
    public String activityClassName;
    /** A part of the class name of the screens that may take the list over. */
    public String activityNameFragment;

    /**
     * Private, so the index changes only through setCurrentIndex, the move methods and fromJson.
     */
    private int currentIndex = -1;

    /**
     * Only build() and fromJson create instances, so every playlist comes from a builder or from a
     * saved file.
     */
    private Playlist() {
    }

    /**
     * The lists are shared by the screens and the player service and must only be touched on the
     * main thread.
     */
    static void checkState() {
        // Compares loopers rather than threads; a thread without a looper gets null from myLooper
        // and fails as well.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    /**
     * Whether the arrays hold an entry that is a remote list, so the playlist has to be expanded.
     */
    static boolean isExpandable(final Context context, final int typesRes, final int filesRes) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesRes);
        final String[] files = resources.getStringArray(filesRes);
        // Stops at the shorter array, so an extra entry in either one is ignored; a PODCAST type
        // whose file entry is empty does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (trackType(types, i) == AudioItem.TrackType.PODCAST && files[i] != null && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(final int index) {
        // Out-of-range indexes, -1 included, give null instead of throwing; getUri and
        // getCurrentItem rely on this.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return  The index of the current track, -1 when there is none
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Stores the value unchecked; -1 or any out-of-range value makes getCurrentItem return null.
     */
    public void setCurrentIndex(final int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(final int index) {
        return index == currentIndex;
    }

    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by isSameTrack rather than equals and returns the first match, so a track
            // listed twice reports its earliest index.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, not even an item with a null uri, and gives -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist: the same id, whatever version of its items.
     */
    public boolean isSameAs(final Playlist other) {
        // With a null id only the very same object counts, so two lists built without ids never
        // match.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * The same playlist with the same tracks in the same order.
     */
    public boolean isSameList(final Playlist other) {
        // The size check comes first, so the pairwise loop below can't index past the shorter
        // list.
        if (!isSameAs(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order.
     */
    public void shuffle() {
        // Built from the current size, so the old order and the current track's place in it are
        // replaced; positionOf calls this lazily after items change size.
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Uses the default random source, so the order differs from run to run.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order. At the end ALL_TRACKS starts again, OFF stays and
     * returns false; at the end of a track ONE_TRACK stays on it.
     *
     * @return  true when there is a track to play at the current index
     */
    public boolean moveToNext(final AdvanceMode advanceMode) {
        final int count = items.size();
        if (count == 0) {
            return false;
        }
        // Checked before the end-of-list test, so ONE_TRACK replays even the last track. A MANUAL
        // next under ONE_TRACK falls through and wraps like ALL_TRACKS, and without a valid
        // current index a track is chosen normally.
        if (repeatMode == RepeatMode.ONE_TRACK && advanceMode == AdvanceMode.AUTOMATIC && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track positionOf gives -1, so play starts at position 0. Example: 3
        // items in order with currentIndex 2 give position 3, which is past the end, so OFF
        // returns false leaving currentIndex at 2 and the other modes go to index 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= count) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        // Maps the play-order position back to an item index: under SHUFFLE with order [2, 0, 1],
        // position 1 gives index 0.
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order. At the start OFF stays and returns false, the
     * other modes go to the last track.
     */
    public boolean moveToPrevious() {
        final int count = items.size();
        if (count == 0) {
            return false;
        }
        int position = positionOf(currentIndex);
        // A current index that isn't in the play order, such as -1, goes to position 0, the first
        // track. Example: in order with currentIndex 0, the position becomes -1, so OFF returns
        // false and the other modes jump to count - 1.
        position = position == -1 ? 0 : position - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = count - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * The position of an item index in play order, -1 for none.
     */
    private int positionOf(final int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Remakes the order when its size differs from items, so an order restored from JSON
            // or made before items changed is replaced; an out-of-date order of the same size is
            // kept.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            // An index that isn't in the order gives -1, which the move methods treat as no
            // current track.
            return shuffleOrder.indexOf(index);
        }
        return isValidIndex(index) ? index : -1;
    }

    private int indexAt(final int position) {
        // Relies on positionOf having run first under SHUFFLE, since only it makes sure
        // shuffleOrder exists and matches the size; both move methods call it first.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    private static AudioItem.TrackType trackType(final String[] types, final int i) {
        // A missing or blank type defaults to AUDIO; any other text must be an exact TrackType
        // name once trimmed, or valueOf throws IllegalArgumentException.
        return types != null && i < types.length && types[i] != null && types[i].length() > 0
                ? AudioItem.TrackType.valueOf(types[i].trim()) : AudioItem.TrackType.AUDIO;
    }

    private static String at(final String[] values, final int i) {
        // Lets titles and descriptions be shorter than files; a missing entry becomes null.
        return values != null && i < values.length ? values[i] : null;
    }

    /**
     * Builds a playlist from the four parallel track arrays. addTracks runs on a worker thread and
     * may be cancelled from another between entries.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String description;
        public String subtitle;
        public String trackTypes;
        public String metadata;
        public String imageUrl;
        public String author;
        public String category;
        public String folder;
        public String activityClassName;
        public String activityNameFragment;
        public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        /**
         * Filled by loadArrays and addTracks in call order; build() copies it, so one builder can
         * build several playlists.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so a thread polling isPending, isRunning or isDone sees what the worker thread
         * wrote.
         */
        private volatile State state = State.PENDING;
        /**
         * Written by cancel() on another thread and read between entries by addTracks, so it is
         * volatile to be seen there.
         */
        private volatile boolean cancelled;
        /**
         * Set by any feed failure, and never cleared, so build() returns null from then on for
         * this builder.
         */
        private boolean failed;

        public PlaylistBuilder(final Context context) {
        }

        public PlaylistBuilder(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the tracks of the arrays as they are, for a fixed list.
         */
        public PlaylistBuilder loadArrays(final Context context, final int filesRes, final int titlesRes,
                                          final int descriptionsRes, final int typesRes) {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesRes);
            final String[] titles = resources.getStringArray(titlesRes);
            final String[] descriptions = resources.getStringArray(descriptionsRes);
            final String[] types = resources.getStringArray(typesRes);
            // The length of files sets the count, and types are taken as they are, so a PODCAST
            // entry here becomes one item whose uri is the feed url rather than its episodes.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), trackType(types, i)));
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays, each PODCAST entry replaced by the episodes of its feed.
         * A feed that can't be read makes build() return null.
         */
        public PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions,
                                         final String[] types) {
            // Set before any network work, so a polling thread sees the builder busy at once.
            state = State.RUNNING;
            // cancelled is checked only between entries, so a feed already being fetched runs to
            // its end; the state still ends DONE after a cancel, so isDone doesn't tell a
            // cancelled run from a full one.
            for (int i = 0; i < files.length && !cancelled; i++) {
                final AudioItem.TrackType type = trackType(types, i);
                if (type == AudioItem.TrackType.PODCAST) {
                    try {
                        // Episodes are appended where the PODCAST entry stood, keeping the order
                        // of the arrays.
                        addFeed(files[i]);
                    } catch (final IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // The loop goes on with the remaining entries after a failure, but build()
                        // will return null.
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                }
            }
            state = State.DONE;
            return this;
        }

        /**
         * @return  The playlist, or null when a feed could not be read
         */
        public Playlist build() {
            // One failed feed discards the whole list, including tracks that were added without
            // trouble.
            if (failed) {
                return null;
            }
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.trackTypes = trackTypes;
            playlist.metadata = metadata;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.category = category;
            playlist.folder = folder;
            playlist.activityClassName = activityClassName;
            playlist.activityNameFragment = activityNameFragment;
            playlist.loadMode = loadMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.items = new ArrayList<>(items);
            // The shuffle order is made here at build time while currentIndex is still -1, so the
            // first moveToNext picks the track at shuffled position 0.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isDone() {
            return state == State.DONE;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Fetches an RSS feed and adds an AUDIO item for each episode with an enclosure.
         */
        private void addFeed(final String feedUrl) throws IOException, XmlPullParserException {
            // The stream is closed in the inner finally and the connection disconnected in the
            // outer one, even when parsing throws.
            final HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                final int code = connection.getResponseCode();
                // A status outside 200 to 299 throws here, and addTracks turns that into failed.
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                final InputStream in = connection.getInputStream();
                try {
                    final XmlPullParser parser = Xml.newPullParser();
                    // Names keep their prefix ("itunes:duration").
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // A null encoding makes the parser detect it from the XML declaration or the
                    // byte order mark.
                    parser.setInput(in, null);
                    String channelAuthor = null;
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        if (event != XmlPullParser.START_TAG) {
                            continue;
                        }
                        // readFeedItem consumes each item up to its end tag, so tags inside an
                        // item never reach this loop.
                        if ("item".equals(parser.getName())) {
                            final AudioItem item = readFeedItem(parser);
                            if (item != null) {
                                // The channel author fills in only for items after the channel's
                                // itunes:author tag; an item before it keeps a null author.
                                if (item.author == null) {
                                    item.author = channelAuthor;
                                }
                                items.add(item);
                            }
                        } else if ("itunes:author".equals(parser.getName()) && parser.getDepth() == 3) {
                            channelAuthor = parser.nextText();
                        }
                    }
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Reads one feed item; the parser stands on its start tag and ends on its end tag.
         */
        private static AudioItem readFeedItem(final XmlPullParser parser) throws IOException, XmlPullParserException {
            String uri = null;
            String title = null;
            String description = null;
            String published = null;
            String author = null;
            int duration = 0;
            // The end tag of the item has the same depth as its start tag, which is how the loop
            // knows it is done; only direct children at depth + 1 are read, so a title inside a
            // nested element is skipped.
            final int depth = parser.getDepth();
            for (int event = parser.next(); !(event == XmlPullParser.END_TAG && parser.getDepth() == depth); event = parser.next()) {
                if (event != XmlPullParser.START_TAG || parser.getDepth() != depth + 1) {
                    continue;
                }
                final String name = parser.getName();
                if ("enclosure".equals(name)) {
                    // A later enclosure replaces an earlier one, so the last one in the item wins;
                    // the other fields work the same way.
                    uri = parser.getAttributeValue(null, "url");
                } else if ("title".equals(name)) {
                    title = parser.nextText();
                } else if ("description".equals(name)) {
                    description = parser.nextText();
                } else if ("pubDate".equals(name)) {
                    published = parser.nextText();
                } else if ("author".equals(name) || "itunes:author".equals(name)) {
                    author = parser.nextText();
                } else if ("itunes:duration".equals(name)) {
                    duration = parseDuration(parser.nextText());
                }
            }
            // Items without an enclosure url are dropped, since there is nothing to play.
            if (uri == null || uri.length() == 0) {
                return null;
            }
            // Episodes are typed AUDIO, so they are never expanded again as feeds.
            final AudioItem item = new AudioItem(uri, title, description, AudioItem.TrackType.AUDIO);
            item.published = published;
            item.author = author;
            item.duration = duration;
            return item;
        }

        /**
         * "h:mm:ss", "mm:ss" or plain seconds; 0 when unreadable.
         */
        private static int parseDuration(final String text) {
            int seconds = 0;
            try {
                for (final String part : text.trim().split(":")) {
                    // Each part shifts the total by a factor of 60: "1:02:03" gives (1 * 60 + 2) *
                    // 60 + 3 = 3723 and "45" gives 45. An empty text or a part that isn't a
                    // number, as in "1:xx", gives 0.
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (final NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * A playlist saved as JSON in the app's files folder, stamped with the time it was written.
     * open() reads the file and its timestamp, read() the playlist in it.
     */
    public static class PlaylistFile {
        public enum CancelState {
            NONE,
            CANCELLED
        }

        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;
        public volatile CancelState cancelState = CancelState.NONE;

        private volatile State state = State.PENDING;
        /**
         * The playlist that write() saves; it is null with the no-argument constructor, which is
         * meant for open() and read() only.
         */
        private final Playlist playlist;
        /**
         * Kept by open() for read(), so read() needs a successful open() first.
         */
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException  when there is no such file
         */
        public void open(final Context context, final String filename) throws IOException {
            // The state stays RUNNING if open() throws, since only read() and write() move it to
            // DONE.
            state = State.RUNNING;
            // Reads from the app's private files folder; a missing file throws
            // FileNotFoundException before any parsing.
            final InputStream in = context.openFileInput(filename);
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                // The whole file is read into memory first, because JSONObject needs the full
                // text.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A missing timestamp, or one that isn't a number, throws JSONException, which
                // becomes an IOException like any bad JSON.
                timestamp = json.getLong("timestamp");
            } catch (final JSONException e) {
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        public Playlist read(final Context context) throws IOException {
            try {
                // Parses a new Playlist on each call; the state is DONE afterwards whether or not
                // the parse succeeded.
                return fromJson(json.getJSONObject("playlist"));
            } catch (final JSONException e) {
                throw new IOException(e);
            } finally {
                state = State.DONE;
            }
        }

        public void write(final Context context, final String filename) throws IOException {
            state = State.RUNNING;
            try {
                // The timestamp is set before writing, so it holds the new time even when the
                // write fails.
                timestamp = System.currentTimeMillis();
                final JSONObject file = new JSONObject();
                file.put("timestamp", timestamp);
                file.put("playlist", toJson(playlist));
                // MODE_PRIVATE replaces any file of that name and keeps it visible to this app
                // only.
                final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // UTF-8, the charset open() decodes with.
                    out.write(file.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            } catch (final JSONException e) {
                throw new IOException(e);
            } finally {
                state = State.DONE;
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isDone() {
            return state == State.DONE;
        }

        public boolean isCancelled() {
            return cancelState == CancelState.CANCELLED;
        }

        private static JSONObject toJson(final Playlist playlist) throws JSONException {
            // JSONObject.put with a null value removes the key, so null fields are left out of the
            // file.
            final JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("subtitle", playlist.subtitle);
            json.put("trackTypes", playlist.trackTypes);
            json.put("metadata", playlist.metadata);
            json.put("imageUrl", playlist.imageUrl);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("folder", playlist.folder);
            json.put("activityClassName", playlist.activityClassName);
            json.put("activityNameFragment", playlist.activityNameFragment);
            json.put("repeatMode", name(playlist.repeatMode));
            json.put("shuffleMode", name(playlist.shuffleMode));
            json.put("loadMode", name(playlist.loadMode));
            json.put("state", name(playlist.state));
            // Saving the index lets a restored list resume at the same track.
            json.put("currentIndex", playlist.currentIndex);
            // Written only when an order exists; fromJson then leaves shuffleOrder null and
            // positionOf makes one when needed.
            if (playlist.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            }
            final JSONArray items = new JSONArray();
            for (final AudioItem item : playlist.items) {
                final JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                itemJson.put("author", item.author);
                itemJson.put("published", item.published);
                // In seconds for feed episodes, as parseDuration gives it.
                itemJson.put("duration", item.duration);
                // fromJson needs this key, so every item is written with its type name.
                itemJson.put("type", name(item.type));
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(final JSONObject json) throws JSONException {
            final Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.title = string(json, "title");
            playlist.description = string(json, "description");
            playlist.subtitle = string(json, "subtitle");
            playlist.trackTypes = string(json, "trackTypes");
            playlist.metadata = string(json, "metadata");
            playlist.imageUrl = string(json, "imageUrl");
            playlist.author = string(json, "author");
            playlist.category = string(json, "category");
            playlist.folder = string(json, "folder");
            playlist.activityClassName = string(json, "activityClassName");
            playlist.activityNameFragment = string(json, "activityNameFragment");
            // Each mode keeps its default when the key is absent; an unknown name makes valueOf
            // throw IllegalArgumentException, which read() does not wrap in IOException.
            if (json.has("repeatMode")) {
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            }
            if (json.has("shuffleMode")) {
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            }
            if (json.has("loadMode")) {
                playlist.loadMode = PlaylistLoadMode.valueOf(json.getString("loadMode"));
            }
            if (json.has("state")) {
                playlist.state = AudioService.PlayerState.valueOf(json.getString("state"));
            }
            // -1 when absent, meaning no current track.
            playlist.currentIndex = json.optInt("currentIndex", -1);
            final JSONArray order = json.optJSONArray("shuffleOrder");
            // The saved order is taken as it is, even when its size doesn't match items;
            // positionOf remakes it then.
            if (order != null) {
                playlist.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    playlist.shuffleOrder.add(order.getInt(i));
                }
            }
            // items is required; a file without it fails with a JSONException.
            final JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                final JSONObject itemJson = items.getJSONObject(i);
                // type is required, and its name must be a TrackType, so one bad item fails the
                // whole read.
                final AudioItem item = new AudioItem(string(itemJson, "uri"), string(itemJson, "title"),
                        string(itemJson, "description"), AudioItem.TrackType.valueOf(itemJson.getString("type")));
                item.artist = string(itemJson, "artist");
                item.album = string(itemJson, "album");
                item.year = string(itemJson, "year");
                item.author = string(itemJson, "author");
                item.published = string(itemJson, "published");
                // optInt gives 0 for a missing duration.
                item.duration = itemJson.optInt("duration");
                playlist.items.add(item);
            }
            return playlist;
        }

        private static String name(final Enum<?> value) {
            // A null enum gives null, so put leaves that key out.
            return value != null ? value.name() : null;
        }

        /**
         * A missing key (a null that was not written) reads as null.
         */
        private static String string(final JSONObject json, final String key) throws JSONException {
            return json.has(key) ? json.getString(key) : null;
        }
    }
}
