/*
 * Carries the outcome of one track-info lookup in public fields that the lookup fills in. Counts
 * start at 0 and texts at "", so an unfilled result reads as blank, never null.
 */
package com.miritix.charlottedipanda;

/**
 * What a track-info lookup found: a Shoutcast server's statistics for a live stream, or the
 * artist, album and year read from a file. empty() is one shared instance meaning "nothing found",
 * and callers compare it by reference.
 */
public class TrackResult {

    /**
     * Made once, when the class loads, so every empty() call returns this same object.
     */
    private static final TrackResult EMPTY = new TrackResult();

    /** Non-zero while the stream's source is connected. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String songTitle = "";

    public String artist = "";
    public String album = "";
    public String year = "";

    public static TrackResult empty() {
        return EMPTY;
    }

    /** The song the stream is playing, or "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
