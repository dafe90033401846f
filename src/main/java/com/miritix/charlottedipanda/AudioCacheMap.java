package com.miritix.charlottedipanda;

/**
 * SKELETON: signatures agreed for the whole tree; bodies to be written.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** Set by AudioApplication: the app-private directory that downloads go to. */
    static volatile String cacheDirectory;

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener listener;
    public DeleteListener deleteListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) { }

    public void mergeCache(AudioCacheMap other) { throw new UnsupportedOperationException(); }

    public boolean isRegistered(String key) { throw new UnsupportedOperationException(); }

    public void setStatus(String key, CacheItem.CacheState state) { throw new UnsupportedOperationException(); }

    public CacheItem.CacheState getStatus(String key) { throw new UnsupportedOperationException(); }

    public void setItemComplete(String key, boolean complete) { throw new UnsupportedOperationException(); }

    public void setItemSize(String key, int size) { throw new UnsupportedOperationException(); }

    public void setItemProgress(String key, int progress, CacheItem.CacheState state) { throw new UnsupportedOperationException(); }

    public String getCacheDirectory() { throw new UnsupportedOperationException(); }

    public boolean isDownloaded(String key) { throw new UnsupportedOperationException(); }

    public String getItemPath(String key) { throw new UnsupportedOperationException(); }

    public String getUniqueItemPath(String key) { throw new UnsupportedOperationException(); }

    public void setItemPath(String key, String path) { throw new UnsupportedOperationException(); }

    public CacheItem getItem(String key) { throw new UnsupportedOperationException(); }

    public String getItemFileName(String key) { throw new UnsupportedOperationException(); }
}
