/*
 * Persists a registered download cache on a worker thread. onHandleIntent looks up the map by file
 * name, write turns it into the JSON array that AudioCacheLoader.read parses back, and a local
 * broadcast reports the outcome. AudioCacheUpdater reuses both buildNotification, for its own
 * foreground run, and write.
 */
package com.miritix.charlottedipanda;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that app file and
 * reports SAVED, CANCELLED (no map is registered under the name) or ERROR, with FILENAME. It is
 * started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "com.miritix.charlottedipanda.AudioCacheSaver.broadcast.";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForeground runs once per service instance, before any request is handled.
        // IntentService stops itself when its queue is empty, which ends the foreground state.
        startForeground(NOTIFICATION_ID, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // CANCELLED is the default, so a name with no registered map writes nothing and leaves any
        // existing file as it was.
        String result = "CANCELLED";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (Exception e) {
                // Any failure, JSON or I/O, becomes ERROR, and the broadcast still carries the
                // request's extras.
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    /** The notification of the cache workers' foreground runs, on AudioCacheService's channel. */
    static Notification buildNotification(Context context) {
        // setOngoing keeps the notification from being swiped away while the run lasts.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    /**
     * Writes the map to the app file as a JSON array of its entries, oldest first:
     * {"key", "state", "complete", "fileName", "path", "size", "progress"}.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Holding the map's lock while copying keeps setters and merges from changing items
        // mid-iteration. The file is written only after the lock is released, so slow I/O does not
        // block the cache.
        synchronized (map) {
            for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("state", item.state.name())
                        .put("complete", item.complete)
                        .put("fileName", item.fileName)
                        .put("path", item.path)
                        .put("size", item.size)
                        .put("progress", item.progress));
            }
        }
        // MODE_PRIVATE replaces the whole file. The JSON text is built before the file is opened,
        // so a serialisation failure leaves the old file untouched.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
