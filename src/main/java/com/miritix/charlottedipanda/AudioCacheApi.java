/*
 * Covers the download cache by track address: choosing and merging cache files by name, updating
 * an entry's size, progress, completion and state, starting, cancelling and deleting downloads,
 * and reading an entry or its path and file name. The boolean results report whether a request was
 * accepted or found an item.
 */
package com.miritix.charlottedipanda;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the download cache service.
 */
public interface AudioCacheApi {
    void selectCache(String filename);

    void loadAndMerge(String filename);

    String getCacheDirectory();

    void setItemSize(String key, int size);

    void setItemProgress(String key, int progress, CacheItem.CacheState status);

    void setItemComplete(String key, boolean complete);

    void setItemState(String key, CacheItem.CacheState status);

    boolean downloadItem(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String uri);

    boolean deleteItem(String uri);

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isDownloaded(String uri);

    String getItemPath(String uri);

    String getItemFileName(String uri);
}
