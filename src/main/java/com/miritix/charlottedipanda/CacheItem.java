/*
 * Holds one download-cache entry as plain public fields that callers read and set directly; its
 * state names are also the values used in broadcasts and files.
 */
package com.miritix.charlottedipanda;

/**
 * One entry of the download cache: the state of a track's download and the file it went to.
 */
public class CacheItem {

    /** The names are sent in STATUS_CHANGE broadcasts and saved in cache files. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * getEmpty() hands out this one instance, so a write to it would show up in every lookup that
     * finds nothing.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** True once the file is completely downloaded. */
    public boolean complete;
    /** The file's name inside the cache directory, or "" before a path is set. */
    public String fileName = "";
    public String path = "";
    public int size;
    public int progress;

    /** A shared entry for lookups that find nothing; callers only read it. */
    public static CacheItem getEmpty() {
        return EMPTY;
    }
}
