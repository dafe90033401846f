/*
 * Stores the cache as an insertion-ordered LinkedHashMap from address to CacheItem, bounded by
 * capacity. Eviction happens inside put, through removeEldestEntry. Setters create an entry on
 * first use through entry and notify listener only when a value actually changes. Lookups of
 * absent keys return defaults and create nothing. AudioCacheLoader fills items directly on a fresh
 * map, and AudioCacheSaver iterates it while holding the map's lock.
 */
package com.miritix.charlottedipanda;

import android.net.Uri;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: one CacheItem per track address, its file under the cache directory. Every
 * change of an entry is reported to listener. The entries dropped at capacity or replaced by a
 * merge have their files deleted and reported to deleteListener. The screens' sync tasks call it
 * off the main thread, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** Set by AudioApplication: the app-private directory that downloads go to. */
    static volatile String cacheDirectory;

    /**
     * With capacity 0 every put is evicted at once (size 1 > 0), so EMPTY never keeps an entry; a
     * setter on it still reports to its listener but stores nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener listener;
    public DeleteListener deleteListener;

    /**
     * Fixed at construction. Each insertion of a new key checks it, so at most one entry is
     * evicted per put.
     */
    private final int capacity;

    /** The entries by address, oldest first; the saver and loader read and fill it. */
    final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Example with capacity 2 holding a and b: putting c makes the size 3, so a's file is
            // deleted and a is removed. Putting an existing key does not grow the map and evicts
            // nothing.
            if (size() > capacity) {
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
            return false;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Folds other's entries into this map: each replaces the entry of the same address, unless that
     * one is complete and the new one is not. A replaced entry's file is deleted when it differs.
     */
    public synchronized void mergeCache(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            // Copying first means the puts and evictions below never change the map being
            // iterated. Merging a map into itself changes nothing, because old == item for every
            // key.
            entries = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            String key = entry.getKey();
            CacheItem item = entry.getValue();
            CacheItem old = items.get(key);
            // Same object: skip. Otherwise replace when there is no old entry, the old one is
            // incomplete, or the new one is complete. Example: old complete and new incomplete
            // keeps old; old incomplete is always replaced.
            if (old != item && (old == null || !old.complete || item.complete)) {
                // When the paths are equal the file is kept, because the new entry still names it.
                if (old != null && !old.path.equals(item.path)) {
                    deleteFile(key, old);
                }
                // Replacing an existing key keeps its position. A new key goes last and may evict
                // the eldest.
                items.put(key, item);
                changed(key, item);
            }
        }
    }

    public synchronized boolean isRegistered(String key) {
        return items.containsKey(key);
    }

    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        // Setting a value on an unknown key creates the entry with CacheItem's defaults, which can
        // evict the eldest entry.
        CacheItem item = entry(key);
        if (item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        // getItem never returns null, so an unknown key reads the shared empty item's state.
        return getItem(key).state;
    }

    public synchronized void setItemComplete(String key, boolean complete) {
        CacheItem item = entry(key);
        if (item.complete != complete) {
            item.complete = complete;
            changed(key, item);
        }
    }

    public synchronized void setItemSize(String key, int size) {
        CacheItem item = entry(key);
        if (item.size != size) {
            item.size = size;
            changed(key, item);
        }
    }

    public synchronized void setItemProgress(String key, int progress, CacheItem.CacheState state) {
        CacheItem item = entry(key);
        // Progress and state are stored together and reported once, even when only one of them
        // differs.
        if (item.progress != progress || item.state != state) {
            item.progress = progress;
            item.state = state;
            changed(key, item);
        }
    }

    /** The cache directory's path, or "" before AudioApplication has set it. */
    public String getCacheDirectory() {
        // The volatile field is read once, so the null check and the return use the same value.
        String directory = cacheDirectory;
        return directory != null ? directory : "";
    }

    /** True once the entry's file is completely downloaded. */
    public synchronized boolean isDownloaded(String key) {
        return getItem(key).complete;
    }

    /** The entry's path; for a key that is not an entry, the file of that name in the cache directory. */
    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        // For example, an unknown key "a.mp3" gives the file a.mp3 in the cache directory. No
        // entry is created.
        return item != null ? item.path : new File(getCacheDirectory(), key).getPath();
    }

    /**
     * A path in the cache directory for a new download of the address, named after its last path
     * segment ("song.mp3", then "song-1.mp3", ...), that no entry and no file uses.
     */
    public synchronized String getUniqueItemPath(String key) {
        // getLastPathSegment is null for an address with no path, which is why "download" is used
        // as the fallback name.
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null) {
            name = "download";
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with its only dot, such as ".mp3", whole as the base,
        // with no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getCacheDirectory(), name);
        // Both checks are needed, because an entry may have no file yet and a file may have no
        // entry. The path is only chosen, not reserved: nothing changes until setItemPath stores
        // it.
        for (int n = 1; file.exists() || isUsed(file.getPath()); n++) {
            file = new File(getCacheDirectory(), base + "-" + n + extension);
        }
        return file.getPath();
    }

    /** Sets the entry's path and fileName, the last part of the path. */
    public synchronized void setItemPath(String key, String path) {
        CacheItem item = entry(key);
        // Entry paths must be non-null, since equals is called on them here and in isUsed and
        // deleteFile.
        if (!item.path.equals(path)) {
            item.path = path;
            // For example, path ".../audio_cache/song-1.mp3" gives fileName "song-1.mp3".
            item.fileName = new File(path).getName();
            changed(key, item);
        }
    }

    /** The entry, or the shared empty CacheItem for a key that is not an entry. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.getEmpty();
    }

    public synchronized String getItemFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The new entry is stored without a report; the calling setter reports only if it then changes
     * a value. Every caller already holds the map's lock.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private boolean isUsed(String path) {
        // Linear scan over all entries, so getUniqueItemPath costs one pass per candidate name.
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    private void changed(String key, CacheItem item) {
        // The field is read once into a local, so a concurrent reassignment cannot turn it null
        // between the check and the call.
        StatusListener l = listener;
        if (l != null) {
            l.onStatusChanged(key, item.state);
        }
    }

    // Deletes the file of an entry leaving the map, if it has one, and reports the outcome.
    private void deleteFile(String key, CacheItem item) {
        File file = new File(item.path);
        // An empty path means no file yet. Nothing is reported then, nor when the file is already
        // gone.
        if (item.path.length() > 0 && file.exists()) {
            // success is false when the delete fails; the entry leaves the map either way.
            boolean success = file.delete();
            DeleteListener l = deleteListener;
            if (l != null) {
                l.onFileDeleted(key, item.path, success);
            }
        }
    }
}
