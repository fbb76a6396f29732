/*
 * Ordered AudioItem tracks plus a current index; next and previous walk either index order or a
 * cached shuffle order, and stop or wrap according to the repeat mode. PlaylistBuilder gathers
 * tracks from parallel resource arrays, fetching any RSS feed entry over HTTP, then hands a copy
 * of its list to a new Playlist; its volatile state lets another thread cancel a running expand.
 * PlaylistLoader writes every field and track to a JSON file in the app's files directory and
 * reads it back in two steps: open leaves its state RUNNING, and load then moves it to FINISHED or
 * FAILED.
 */
package com.mivorio.dev137436.app280497;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks a screen plays, its current track and how the next one is chosen (shuffle and
 * repeat). Built from the track arrays by PlaylistBuilder, saved and loaded as JSON in the app's
 * files by PlaylistLoader.
 */
public class Playlist {

    /** Why the playlist moves on: the listener asked, or the track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * SHUFFLE walks the cached shuffleOrder in place of index order in both next and previous.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK only holds a track that completed on its own; a manual skip still moves on.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC lists are built from the app's arrays, MANUAL ones were put together by hand. */
    public enum PlaylistSource { AUTOMATIC, MANUAL }

    /**
     * One generator shared by every playlist, created lazily by ensureInitialized.
     */
    private static Random random;

    public String id;
    public String title;
    public String sourceUrl;
    public String description;
    public String author;
    public String imageUrl;
    /** Asset folder that asset tracks are relative to; empty for none. */
    public String audioFolder = "";
    /** Class name of the screen that shows this playlist's tracks. */
    public String ownerClassName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Kept as passed in: the builder passes a fresh copy and the loader passes the list it just
     * built.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range value into -1.
     */
    private int currentIndex = -1;
    /** Play order while shuffling; rebuilt when it runs out or the list changes size. */
    private List<Integer> shuffleOrder;

    /**
     * Package-private so that only the builder and the loader make playlists.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** Sets up the random source the shuffle order is drawn from. */
    static synchronized void ensureInitialized() {
        // The synchronized method keeps two threads from both creating the generator.
        if (random == null) {
            random = new Random();
        }
    }

    /** True when a track type names a feed, so the list has to be expanded before it plays. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        // Bounded by the shorter array, so surplus entries in either one are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // Example: types {"x", <feed code>} with files {"a.mp3", ""} gives false, because a
            // feed entry with an empty file is not counted.
            if (AudioItem.TrackType.fromCode(types[i]) == AudioItem.TrackType.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null and not an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, so "no current track" is never treated as the current track.
        return index != -1 && index == currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Example: on a three-track list, setCurrentIndex(5) stores -1 and setCurrentIndex(2)
        // stores 2.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first track AudioItem.isSameAs matches, so duplicates after it are never
            // found.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // A null uri skips the loop and gives -1.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: same id from the same kind of source, whatever its tracks are now. */
    public boolean isSameAs(Playlist other) {
        // Two null ids count as the same, provided the sources match.
        return other != null && source == other.source && (id == null ? other.id == null : id.equals(other.id));
    }

    /** The same playlist with the same tracks in the same order and the same current track. */
    public boolean isEqualTo(Playlist other) {
        if (other == this) {
            return true;
        }
        // Cheap checks run first; the track-by-track compare only runs when id, source, size and
        // current index all agree.
        if (!isSameAs(other) || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the track that plays next. A track that ended is played again under ONE_TRACK; a
     * listener's skip moves on. At the end of the list (or of the shuffle order) only ALL_TRACKS
     * starts over. Returns false, leaving the current track as it is, when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        // An empty list never moves, whatever the modes are.
        if (items.isEmpty()) {
            return false;
        }
        // Returning true without moving makes the caller play the same track again.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            List<Integer> order = getShuffleOrder();
            // Example: with order [2, 0, 1] and current 0, position is 1 and the next track is 1;
            // when current is -1, indexOf gives -1 and the walk starts at order[0].
            int position = order.indexOf(currentIndex);
            if (position + 1 < order.size()) {
                currentIndex = order.get(position + 1);
                return true;
            }
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // The new round puts the track that just ended last, so it does not play twice.
            shuffleOrder = null;
            // Trace: current 1 on three tracks rebuilds as e.g. [1, 2, 0], the rotate gives [2, 0,
            // 1] and current becomes 2; with a single track the rotate leaves [0] and that track
            // plays again.
            order = getShuffleOrder();
            order.add(order.remove(0));
            currentIndex = order.get(0);
            return true;
        }
        // Also starts a list whose current index is -1 at track 0.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode != RepeatMode.ALL_TRACKS) {
            return false;
        }
        // Wraps to the first track only under ALL_TRACKS; otherwise the call above already
        // returned false.
        currentIndex = 0;
        return true;
    }

    /**
     * Moves to the track before the current one, in play order. At the start only ALL_TRACKS goes
     * round to the last track; otherwise it returns false and stays.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            List<Integer> order = getShuffleOrder();
            // When current is -1 it is absent from the order, so position is -1 and it counts as
            // the start.
            int position = order.indexOf(currentIndex);
            if (position > 0) {
                currentIndex = order.get(position - 1);
                return true;
            }
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wraps to the last entry of the shuffle order, which is not the last index.
            currentIndex = order.get(order.size() - 1);
            return true;
        }
        // Both 0 and -1 count as the start of the list.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode != RepeatMode.ALL_TRACKS) {
            return false;
        }
        // Wrapping from the start goes to the last track by index.
        currentIndex = items.size() - 1;
        return true;
    }

    /** A random order of all tracks that starts with the current one, if any. */
    private List<Integer> getShuffleOrder() {
        // Reused while it exists and matches the track count; a list whose size changed gets a new
        // order, and a changed current track does not.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            ensureInitialized();
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                // The current track is left out here so it can be put first after shuffling.
                if (i != currentIndex) {
                    order.add(i);
                }
            }
            Collections.shuffle(order, random);
            if (isValidIndex(currentIndex)) {
                // Example: four tracks, current 2: [0, 1, 3] shuffles to e.g. [3, 0, 1], then
                // becomes [2, 3, 0, 1].
                order.add(0, currentIndex);
            }
            shuffleOrder = order;
        }
        return shuffleOrder;
    }

    /**
     * Puts a playlist together: from the track arrays (feeds among them are fetched and turned
     * into one track per episode), or as an empty list that only names the playlist. An expand
     * running on a worker thread can be cancelled.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String sourceUrl;
        public String description;
        public String author;
        public String imageUrl;
        public String audioFolder = "";
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Filled by addTracks; build copies it, so playlists built earlier do not change when more
         * tracks are added.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so a cancel from another thread is seen by the loop and by the feed parser.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        /** A new playlist of a screen; the screen sets its id, source, modes and owner. */
        public PlaylistBuilder(Context context) {
            // No id yet, and the app's name as the title; addFeed only replaces a title that is
            // null or empty.
            this(null, context.getString(R.string.app_name));
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per entry of the arrays; a feed entry adds its episodes instead. Missing
         * titles, descriptions or types count as empty.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set before the loop so that its condition holds; a cancel made earlier is
            // overwritten here.
            state = PlaylistLoader.State.RUNNING;
            // Stops at the first failed feed or as soon as a cancel is seen.
            for (int i = 0; i < files.length && state == PlaylistLoader.State.RUNNING; i++) {
                // Shorter titles, descriptions or types arrays are padded with empty strings for
                // the missing entries.
                AudioItem.TrackType type = AudioItem.TrackType.fromCode(i < types.length ? types[i] : "");
                String itemTitle = i < titles.length ? titles[i] : "";
                String itemDescription = i < descriptions.length ? descriptions[i] : "";
                if (type == AudioItem.TrackType.FEED) {
                    try {
                        addFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        // A failing feed marks the whole build as failed, and build then returns
                        // null even though earlier tracks were added.
                        e.printStackTrace();
                        state = PlaylistLoader.State.FAILED;
                    }
                } else {
                    // Non-feed entries are stored as given; the file name becomes the track's uri.
                    items.add(new AudioItem(files[i], itemTitle, itemDescription, type));
                }
            }
            // Only a run that was neither cancelled nor failed becomes FINISHED.
            if (state == PlaylistLoader.State.RUNNING) {
                state = PlaylistLoader.State.FINISHED;
            }
            return this;
        }

        /** Reads an RSS feed: the channel's details and one remote track per enclosure. */
        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            // The first feed's URL is kept as the playlist's source; later feeds do not replace
            // it.
            if (sourceUrl == null) {
                sourceUrl = feedUrl;
            }
            HttpURLConnection connection = HttpFetcher.openConnection(feedUrl, null, null, 30000, 60000);
            // The stream is closed by the try block, and the connection is always released in
            // finally, also on early return or error.
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the document's encoding itself.
                parser.setInput(in, null);
                AudioItem item = null;
                boolean inImage = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Checked on every parse event, so a cancel stops the download part-way; the
                    // state stays CANCELLED.
                    if (state != PlaylistLoader.State.RUNNING) {
                        return;
                    }
                    // getName is null for text events, so the string comparisons below just fail
                    // for them.
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // A new item begins; every tag until its end tag fills this item.
                        if ("item".equals(name)) {
                            item = new AudioItem("", "", "", AudioItem.TrackType.REMOTE_FILE);
                        } else if ("image".equals(name)) {
                            inImage = true;
                        } else if ("enclosure".equals(name) && item != null) {
                            // The enclosure's url attribute becomes the track's uri; with no such
                            // attribute it is null and the item is dropped at its end tag.
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if (item != null) {
                            // Any other tag inside an item goes to readItemField, so channel
                            // details are only read from tags outside items.
                            readItemField(parser, name, item);
                        } else if ("title".equals(name) && !inImage && (title == null || title.length() == 0)) {
                            title = parser.nextText().trim();
                        } else if ("description".equals(name) && description == null) {
                            description = parser.nextText().trim();
                        } else if ("author".equals(name) && author == null) {
                            author = parser.nextText().trim();
                        } else if ("url".equals(name) && inImage) {
                            // Only a url inside the channel's image sets the image, so an item's
                            // links cannot set it.
                            imageUrl = parser.nextText().trim();
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("item".equals(name) && item != null) {
                            // Items with no enclosure URL are left out.
                            if (item.uri != null && item.uri.length() > 0) {
                                items.add(item);
                            }
                            item = null;
                        } else if ("image".equals(name)) {
                            inImage = false;
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private static void readItemField(XmlPullParser parser, String name, AudioItem item)
                throws IOException, XmlPullParserException {
            if ("title".equals(name)) {
                item.title = parser.nextText().trim();
            } else if ("description".equals(name)) {
                item.description = parser.nextText().trim();
            } else if ("pubDate".equals(name)) {
                item.date = parser.nextText().trim();
            } else if ("author".equals(name)) {
                item.artist = parser.nextText().trim();
            } else if ("duration".equals(name)) {
                // An unreadable duration becomes 0.
                item.duration = parseDuration(parser.nextText().trim());
            }
        }

        /** "SS", "MM:SS" or "HH:MM:SS" in seconds; 0 when unreadable. */
        static int parseDuration(String text) {
            // Each part multiplies what came before by 60; example: "1:02:03" gives 1, then 62,
            // then 3723 seconds.
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                // Any non-number, an empty string included, gives 0 for the whole value.
                return 0;
            }
            return seconds;
        }

        public void cancel() {
            // May be called from any thread; the running loop and feed parse stop at their next
            // check.
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        /** The playlist, or null when an expand failed or was cancelled. */
        public Playlist build() {
            // A PENDING builder, which never ran addTracks, still builds a playlist, with no
            // tracks.
            if (state == PlaylistLoader.State.FAILED || state == PlaylistLoader.State.CANCELLED) {
                return null;
            }
            // The copy keeps later addTracks calls from changing this playlist.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.sourceUrl = sourceUrl;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.audioFolder = audioFolder;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, and reads one back: open reads the file and
     * its lastModified time, load turns it into a playlist.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread can end a read by setting a state other than
         * RUNNING.
         */
        public volatile State state = State.PENDING;
        /**
         * The file's modification time as read by open; 0 until open has run.
         */
        public long lastModified;
        /**
         * Set only by the one-argument constructor; save reads from it, while open and load do
         * not.
         */
        private final Playlist playlist;
        /**
         * Text read by open and parsed by load; null until a read completes.
         */
        private String json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void open(Context context, String filename) throws IOException {
            state = State.RUNNING;
            File file = new File(context.getFilesDir(), filename);
            // A missing file, or a path that is not a regular file, ends in FAILED and a
            // FileNotFoundException.
            if (!file.isFile()) {
                state = State.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            lastModified = file.lastModified();
            try (InputStream in = context.openFileInput(filename)) {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The read stops early when another thread changes the state; the text is still
                // kept, but load then returns null.
                for (int n; (n = in.read(buffer)) != -1 && state == State.RUNNING; ) {
                    out.write(buffer, 0, n);
                }
                json = out.toString("UTF-8");
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /** The playlist read by open, or null when it failed or was cancelled; IOException when it is not valid. */
        public Playlist load(Context context) throws IOException {
            // load needs open to have run on this loader with the state still RUNNING; a second
            // load after FINISHED returns null.
            if (state != State.RUNNING || json == null) {
                return null;
            }
            try {
                JSONObject object = new JSONObject(json);
                JSONArray array = object.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // Missing uri, title or description become empty strings, while trackType is
                    // required: a missing or unknown name throws and ends as an IOException.
                    AudioItem item = new AudioItem(o.optString("uri"), o.optString("title"), o.optString("description"),
                            AudioItem.TrackType.valueOf(o.getString("trackType")));
                    // Fields absent from the file come back as null, matching save, where null
                    // fields were left out.
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    item.date = o.optString("date", null);
                    // A missing duration reads as 0.
                    item.duration = o.optInt("duration");
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                result.id = object.optString("id", null);
                result.title = object.optString("title", null);
                result.sourceUrl = object.optString("sourceUrl", null);
                result.description = object.optString("description", null);
                result.author = object.optString("author", null);
                result.imageUrl = object.optString("imageUrl", null);
                result.audioFolder = object.optString("audioFolder", "");
                result.ownerClassName = object.optString("ownerClassName", null);
                // The source and both modes are required; a missing key or unknown name fails the
                // whole load.
                result.source = PlaylistSource.valueOf(object.getString("source"));
                result.shuffleMode = ShuffleMode.valueOf(object.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
                // Goes through setCurrentIndex, so a saved index beyond the loaded tracks becomes
                // -1.
                result.setCurrentIndex(object.optInt("currentIndex", -1));
                state = State.FINISHED;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                // Parse errors are wrapped, so callers only handle IOException.
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject object = new JSONObject();
                // org.json's put with a null value stores no key, so null fields are left out of
                // the file.
                object.put("id", playlist.id);
                object.put("title", playlist.title);
                object.put("sourceUrl", playlist.sourceUrl);
                object.put("description", playlist.description);
                object.put("author", playlist.author);
                object.put("imageUrl", playlist.imageUrl);
                object.put("audioFolder", playlist.audioFolder);
                object.put("ownerClassName", playlist.ownerClassName);
                object.put("source", playlist.source.name());
                object.put("shuffleMode", playlist.shuffleMode.name());
                object.put("repeatMode", playlist.repeatMode.name());
                // -1 is saved as-is when there is no current track.
                object.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("year", item.year);
                    o.put("date", item.date);
                    o.put("duration", item.duration);
                    // Enum names are written so that load's valueOf can read them back.
                    o.put("trackType", item.trackType.name());
                    array.put(o);
                }
                object.put("items", array);
                // Replaces any earlier file of the same name; the whole text is written in one
                // call.
                try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
                    out.write(object.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                // A JSON error is wrapped so callers handle a single exception type, as in load.
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isFinished() {
            return state == State.FINISHED;
        }
    }
}
