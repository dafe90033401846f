/*
 * Loads a saved download cache on a worker thread. onHandleIntent takes the file name from the
 * request, read parses that file into a fresh AudioCacheMap, and the map is registered with
 * AudioCacheService before a local broadcast reports the outcome. AudioCacheUpdater also calls
 * read directly when no map is registered for a name. The file format is the JSON array that
 * AudioCacheSaver.write produces.
 */
package com.miritix.charlottedipanda;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file FILENAME, registers its map under that name (AudioCacheService.registerCache)
 * and reports LOADED, FILE_NOT_FOUND or ERROR with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.miritix.charlottedipanda.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
        String result = "LOADED";
        try {
            // registerCache runs only after read returns, so a missing or broken file registers
            // nothing.
            AudioCacheService.registerCache(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        // The action is the prefix plus the result word, for example BROADCAST_PREFIX + "ERROR".
        // putExtras copies every extra of the request, not only the two named ones.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    /** Reads a map that AudioCacheSaver.write wrote to the app file. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream. A return of 0 also stops the loop; that happens
            // only for a zero-length buffer.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // The bytes are decoded only after the whole file is read, so a multi-byte character split
        // across reads stays intact.
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        // The capacity comes from the service default, not from the file. Entries are put in file
        // order, so with more entries than the capacity the eldest are evicted as the loop goes,
        // and their files are deleted by removeEldestEntry.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            // valueOf throws on an unknown state name and a missing field throws JSONException;
            // either way onHandleIntent reports ERROR and nothing is registered.
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.complete = object.getBoolean("complete");
            item.fileName = object.getString("fileName");
            item.path = object.getString("path");
            item.size = object.getInt("size");
            item.progress = object.getInt("progress");
            map.items.put(object.getString("key"), item);
        }
        return map;
    }
}
