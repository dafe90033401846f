/*
 * Callback that receives an entry's key together with its new cache state.
 */
package com.miritix.charlottedipanda;

/**
 * Told of every change an AudioCacheMap makes to an entry.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
