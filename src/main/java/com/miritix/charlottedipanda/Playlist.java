/*
 * Holds one screen's track list with a cursor, shuffle and repeat modes, and the player state that
 * AudioService copies into it. advance and moveToPrevious walk either the list order or, under
 * SHUFFLE, a random permutation that is drawn on first use and drawn again when the size changes.
 * PlaylistBuilder makes a screen's list from resource arrays, and PlaylistExpander does the same
 * for a manager on a worker thread. PlaylistFile saves a list as a timestamp line followed by JSON
 * and reads it back in two steps, open() then read().
 */
package com.miritix.charlottedipanda;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A screen's list of tracks with its cursor, its shuffle and repeat modes and the state of the
 * player that plays it. The screen and AudioService share one instance. The rows keep the list
 * order; SHUFFLE plays the tracks in a random play order instead.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandPolicy { AUTOMATIC }

    /** Why the cursor moves: the user asked (MANUAL) or the track ended (COMPLETED). */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Under SHUFFLE the rows keep the list order; only the walk in advance and moveToPrevious
     * follows playOrder.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
    /**
     * Written by AudioService's setState and setPlaylist, so a screen can read the player state
     * from the list it holds.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** The folder under assets/ that holds the bundled tracks. */
    public String folder;
    /**
     * Together with playlistName, this is the key isSameAs compares.
     */
    public String playlistId;
    public String playlistName;
    public String description;
    public String author;
    public String category;
    public String artwork;

    /**
     * Never replaced; the package constructor keeps the caller's list, while the builders pass a
     * copy.
     */
    private final List<AudioItem> items;
    /**
     * -1 until a track is chosen; setCurrentIndex and a loaded file may store any value, which
     * getCurrentItem then treats as no track.
     */
    private int currentIndex = -1;
    /** List positions in the order SHUFFLE plays them; drawn when first needed. */
    private int[] playOrder;

    Playlist(List<AudioItem> items) {
        // The list is kept as given, not copied, so later changes to it show in the playlist;
        // PlaylistFile.read passes a list that nothing else holds.
        this.items = items;
    }

    /** A playlist of a copy of items, named name, which is also its folder under assets/. */
    private Playlist(List<AudioItem> items, String playlistId, String name) {
        // The copy lets a builder add more tracks later without changing a playlist it has already
        // built.
        this(new ArrayList<>(items));
        this.playlistId = playlistId;
        playlistName = name;
        // The name is also the assets folder that AudioService opens ASSET tracks from.
        folder = name;
    }

    public int size() {
        return items.size();
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * True when other is the same screen's playlist: the template, the list built from the
     * resources and a loaded or expanded list all share the id and the name. Null is never the same.
     */
    public boolean isSameAs(Playlist other) {
        // Two lists with null ids and equal names count as the same, and their tracks are not
        // compared at all.
        return other != null && Objects.equals(playlistId, other.playlistId)
                && Objects.equals(playlistName, other.playlistName);
    }

    public boolean isIdenticalTo(Object other) {
        // Unlike isSameAs, only the very same instance is identical; a list rebuilt from the same
        // arrays is not.
        return this == other;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never reported as current, even when no track is.
        return isValidIndex(index) && index == currentIndex;
    }

    /** The index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares references, so an equal copy, e.g. one read back from a Parcel, gives -1;
            // indexOfUri finds such copies by address.
            if (items.get(i) == item)
                return i;
        }
        return -1;
    }

    /** The index of the first item with this address, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // With duplicates the first one wins; e.g. uris [a, b, a] give 0 for a.
            if (Objects.equals(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Draws a new random play order at once. */
    public void shuffle() {
        // Uses Collections.shuffle with its default random source; e.g. for 3 items the order may
        // come out [2, 0, 1], a permutation of every list position.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        Collections.shuffle(order);
        playOrder = new int[order.size()];
        for (int i = 0; i < playOrder.length; i++)
            playOrder[i] = order.get(i);
    }

    /** True when other holds the same tracks in the same play order. */
    public boolean sharesShuffleOrder(Playlist other) {
        if (other == this)
            return true;
        // getPlayOrder may draw an order for either list as a side effect, so two lists that were
        // never shuffled before will usually differ.
        if (other == null || other.size() != size() || ! Arrays.equals(getPlayOrder(), other.getPlayOrder()))
            return false;
        for (int i = 0; i < items.size(); i++) {
            // Tracks compare by type and address, so their titles may differ.
            if (! items.get(i).isSameAs(other.items.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Moves the cursor to the next track of the list order, or of the play order under SHUFFLE.
     * A track that ended under ONE_TRACK is played again; ALL_TRACKS wraps at the end. Returns
     * false, leaving the cursor, when no track follows. With no current track it goes to the first.
     */
    public boolean advance(AdvanceReason reason) {
        // An empty list never advances, whatever the mode.
        if (items.isEmpty())
            return false;
        // Only a COMPLETED track repeats under ONE_TRACK; a MANUAL next still moves on, and with
        // no current track the walk starts as usual.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        // With no current track getPosition gives -1, so position 0 picks the first track of the
        // order. E.g. with the SHUFFLE order [2, 0, 1] and track 0 current, position 1 + 1 = 2, so
        // track 1 is next.
        int position = getPosition(currentIndex) + 1;
        if (position >= items.size()) {
            // E.g. with 3 tracks, track 2 current and SEQUENTIAL, position 3 is past the end: OFF
            // and ONE_TRACK return false, and ALL_TRACKS goes to position 0.
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        currentIndex = getIndexAt(position);
        return true;
    }

    /** Moves the cursor to the previous track; ALL_TRACKS wraps at the start. False when none precedes. */
    public boolean moveToPrevious() {
        if (items.isEmpty())
            return false;
        // With no current track the position is -2, which fails unless ALL_TRACKS wraps to the
        // last track; ONE_TRACK plays no part here.
        int position = getPosition(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = items.size() - 1;
        }
        currentIndex = getIndexAt(position);
        return true;
    }

    private int[] getPlayOrder() {
        // The length check draws a new order when a shared list has grown or shrunk, so every
        // position stays a valid index.
        if (playOrder == null || playOrder.length != items.size())
            shuffle();
        return playOrder;
    }

    /** Where index stands in the order the modes follow; -1 when it is not in the list. */
    private int getPosition(int index) {
        // Outside SHUFFLE the position is the index itself.
        if (! isValidIndex(index) || shuffleMode != ShuffleMode.SHUFFLE)
            return isValidIndex(index) ? index : -1;
        int[] order = getPlayOrder();
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index)
                return i;
        }
        return -1;
    }

    private int getIndexAt(int position) {
        // position must lie in 0 to size-1; advance and moveToPrevious wrap or stop before calling
        // this.
        return shuffleMode == ShuffleMode.SHUFFLE ? getPlayOrder()[position] : position;
    }

    /** True when the arrays hold at least one track with a valid type and a file. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        List<AudioItem> items = new ArrayList<>();
        // Titles and descriptions are empty, so only types and files decide. E.g. types ["asset",
        // "video"] with files ["a.mp3", "b.mp3"] give one track, since "video" names no type, and
        // so the answer is true.
        addTracks(items, files, new String[0], new String[0], types);
        return ! items.isEmpty();
    }

    /**
     * Called right before a service's playlist is compared with a screen's. The comparisons read
     * only ids, names and identity, which never change once built, so nothing needs preparing.
     */
    public static void prepareComparison() {
    }

    /** Adds a track for each entry with a valid type and a file; the other entries are skipped. */
    private static void addTracks(List<AudioItem> items, String[] files, String[] titles,
            String[] descriptions, String[] types) {
        for (int i = 0; i < files.length; i++) {
            // Types match ignoring case; an entry past the end of the types array has no type and
            // is skipped, while a missing title or description just becomes null.
            AudioItem.TrackType type = i < types.length ? AudioItem.TrackType.fromName(types[i]) : null;
            // Empty file entries are skipped too, so the list may be shorter than the arrays and
            // indexes shift; e.g. files ["", "b"] put "b" at index 0.
            if (type != null && files[i] != null && files[i].length() > 0) {
                items.add(new AudioItem(type, files[i], i < titles.length ? titles[i] : null,
                        i < descriptions.length ? descriptions[i] : null));
            }
        }
    }

    /** Builds a screen's playlist, empty as a template for the manager or from the resource arrays. */
    public static class PlaylistBuilder {
        /** The playlist's name, which is also its folder under assets/. */
        public String path;
        public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playlistId;

        /**
         * Each withResources call appends, so calling it twice lists the tracks twice.
         */
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            addTracks(items, resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
            return this;
        }

        public Playlist build() {
            // With no withResources call this gives an empty template; the private constructor
            // copies the list and sets folder to path, so the builder can be reused.
            Playlist playlist = new Playlist(items, playlistId, path);
            playlist.expandPolicy = expandPolicy;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Builds a playlist manager's expanded playlist from the resource arrays. cancel() may come from
     * the main thread while the manager's worker thread expands.
     */
    public static class PlaylistExpander {
        public String description;
        public String author;
        public String category;
        public String artwork;

        private final String playlistId;
        private final String playlistName;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These flags are volatile because the main thread reads them while the manager's worker
         * thread runs expand().
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String playlistId, String playlistName) {
            this.playlistId = playlistId;
            this.playlistName = playlistName;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started stays true after expand returns, so isPending is false from then on, while
            // isRunning drops back to false.
            started = true;
            running = true;
            addTracks(items, files, titles, descriptions, types);
            running = false;
            return this;
        }

        /** The expanded playlist, or null when the arrays held no valid track. */
        public Playlist build() {
            // An expansion that finds no valid track gives null, never an empty playlist.
            if (items.isEmpty())
                return null;
            // Each call copies the tracks, and the folder is set to playlistName.
            Playlist playlist = new Playlist(items, playlistId, playlistName);
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            return playlist;
        }

        public void cancel() {
            // The field is volatile, so a worker that polls isCancelled sees a call made on the
            // main thread.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Created, but not yet expanding. */
        public boolean isPending() {
            return ! started;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist to an app file and loads it back. The first line holds the save time, so
     * open() can tell the file's age before read() parses the JSON body.
     */
    public static class PlaylistFile {
        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /** The managers set CANCELLED from the main thread. */
        public volatile LoadState state = LoadState.IDLE;
        /** When the file was saved, in ms since the epoch. */
        public long fileTimestamp;

        /**
         * write() reads it; the no-argument constructor leaves it null.
         */
        private final Playlist playlist;
        /**
         * The JSON text that open() kept for read().
         */
        private String body;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file's save time and keeps its body; a missing or empty file is not found. */
        public void open(Context context, String filename) throws IOException {
            // LOADING stays after a good open; read() then moves it to LOADED or FAILED.
            state = LoadState.LOADING;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String time = in.readLine();
                // An empty file counts as not found and ends as FAILED through the catch below.
                if (time == null)
                    throw new FileNotFoundException(filename + " is empty");
                // E.g. a first line "  12345 " gives 12345; a line that is not a number fails as
                // an IOException.
                fileTimestamp = Long.parseLong(time.trim());
                StringBuilder text = new StringBuilder();
                // A CANCELLED state set from another thread stops the reading between lines and
                // keeps the partial text; the state stays CANCELLED.
                for (String line = in.readLine(); line != null && state != LoadState.CANCELLED; line = in.readLine())
                    text.append(line).append('\n');
                body = text.toString();
            } catch (IOException | NumberFormatException e) {
                state = LoadState.FAILED;
                // NumberFormatException is wrapped, so callers handle a single exception type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** Parses the body that open() read. */
        public Playlist read(Context context) throws IOException {
            try {
                // read() depends on a successful open() first, since it parses only the kept body.
                JSONObject json = new JSONObject(body);
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // An unknown type name makes valueOf throw IllegalArgumentException, which is
                    // caught below; optional fields absent from the file come back as null through
                    // the fallback.
                    AudioItem item = new AudioItem(AudioItem.TrackType.valueOf(track.getString("type")),
                            track.getString("uri"), track.optString("title", null),
                            track.optString("description", null));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    item.genre = track.optString("genre", null);
                    item.shoutcast = track.optString("shoutcast", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.playlistId = json.optString("playlistId", null);
                loaded.playlistName = json.optString("playlistName", null);
                loaded.folder = json.optString("folder", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // The saved index is restored unchecked; an out-of-range one makes getCurrentItem
                // return null.
                loaded.currentIndex = json.getInt("currentIndex");
                state = LoadState.LOADED;
                return loaded;
            } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                state = LoadState.FAILED;
                throw new IOException("Malformed playlist file", e);
            }
        }

        /** Saves the playlist with the current time. */
        public void write(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json removes a key that is put with a null value, so null fields are
                    // left out of the file and read() restores them as null.
                    tracks.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri)
                            .put("title", item.title).put("description", item.description)
                            .put("album", item.album).put("artist", item.artist).put("year", item.year)
                            .put("genre", item.genre).put("shoutcast", item.shoutcast));
                }
                JSONObject json = new JSONObject().put("playlistId", playlist.playlistId)
                        .put("playlistName", playlist.playlistName).put("folder", playlist.folder)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("category", playlist.category).put("artwork", playlist.artwork)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", tracks);
                // The time is taken once, so the saved line and the field agree.
                fileTimestamp = System.currentTimeMillis();
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    // The file is the save time in ms, a newline, then one JSON line, e.g.
                    // "12345\n{...}"; MODE_PRIVATE replaces any earlier file of the same name.
                    out.write((fileTimestamp + "\n" + json.toString()).getBytes(StandardCharsets.UTF_8));
                }
                state = LoadState.SAVED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** True when open() did not succeed. */
        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }
    }
}
