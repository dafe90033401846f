package com.miritix.charlottedipanda;

import android.content.Context;

import java.io.IOException;

/**
 * SKELETON: signatures agreed for the whole tree; bodies to be written.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandPolicy { AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public String folder;
    public String playlistId;
    public String playlistName;
    public String description;
    public String author;
    public String category;
    public String artwork;

    public int size() { throw new UnsupportedOperationException(); }

    public AudioItem getItem(int index) { throw new UnsupportedOperationException(); }

    public boolean isSameAs(Playlist other) { throw new UnsupportedOperationException(); }

    public boolean isIdenticalTo(Object other) { throw new UnsupportedOperationException(); }

    public int getCurrentIndex() { throw new UnsupportedOperationException(); }

    public void setCurrentIndex(int index) { throw new UnsupportedOperationException(); }

    public boolean isValidIndex(int index) { throw new UnsupportedOperationException(); }

    public boolean isCurrentIndex(int index) { throw new UnsupportedOperationException(); }

    public int indexOf(AudioItem item) { throw new UnsupportedOperationException(); }

    public int indexOfUri(String uri) { throw new UnsupportedOperationException(); }

    public String getItemUri(int index) { throw new UnsupportedOperationException(); }

    public AudioItem getCurrentItem() { throw new UnsupportedOperationException(); }

    public void shuffle() { throw new UnsupportedOperationException(); }

    public boolean sharesShuffleOrder(Playlist other) { throw new UnsupportedOperationException(); }

    public boolean moveToPrevious() { throw new UnsupportedOperationException(); }

    public boolean advance(AdvanceReason reason) { throw new UnsupportedOperationException(); }

    public static boolean isExpandable(Context context, int typesResId, int filesResId) { throw new UnsupportedOperationException(); }

    public static void prepareComparison() { throw new UnsupportedOperationException(); }

    public static class PlaylistBuilder {
        public String path;
        public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playlistId;

        public PlaylistBuilder(Context context) { }

        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) { throw new UnsupportedOperationException(); }

        public Playlist build() { throw new UnsupportedOperationException(); }
    }

    public static class PlaylistExpander {
        public String description;
        public String author;
        public String category;
        public String artwork;

        public PlaylistExpander(String playlistId, String playlistName) { }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) { throw new UnsupportedOperationException(); }

        public Playlist build() { throw new UnsupportedOperationException(); }

        public void cancel() { throw new UnsupportedOperationException(); }

        public boolean isCancelled() { throw new UnsupportedOperationException(); }

        public boolean isPending() { throw new UnsupportedOperationException(); }

        public boolean isRunning() { throw new UnsupportedOperationException(); }
    }

    public static class PlaylistFile {
        public enum LoadState { CANCELLED }

        public volatile LoadState state;
        public long fileTimestamp;

        public PlaylistFile() { }

        public PlaylistFile(Playlist playlist) { }

        public void open(Context context, String filename) throws IOException { throw new UnsupportedOperationException(); }

        public Playlist read(Context context) throws IOException { throw new UnsupportedOperationException(); }

        public void write(Context context, String filename) throws IOException { throw new UnsupportedOperationException(); }

        public boolean isCancelled() { throw new UnsupportedOperationException(); }

        public boolean hasFailed() { throw new UnsupportedOperationException(); }

        public boolean isLoading() { throw new UnsupportedOperationException(); }

        public boolean isSaving() { throw new UnsupportedOperationException(); }
    }
}
