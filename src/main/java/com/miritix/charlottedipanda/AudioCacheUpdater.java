/*
 * Applies one finished download to a saved cache and writes it back, on a worker thread. It
 * prefers the map registered with AudioCacheService, so a live cache sees the change and its
 * listener is told. Otherwise it loads the file with AudioCacheLoader.read, edits that copy and
 * saves it with AudioCacheSaver.write. The outcome is broadcast locally with the request's extras.
 */
package com.miritix.charlottedipanda;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Records a download finished for a cache file that is no longer current (SET_DOWNLOADED): marks
 * KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the file's)
 * and saves that file. Reports SAVED or ERROR echoing the request (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST_PREFIX = "com.miritix.charlottedipanda.AudioCacheUpdater.broadcast.";
    private static final String AUDIO_CACHE_FILENAME_EXTRA = "com.miritix.charlottedipanda.extra.AUDIO_CACHE_FILENAME";
    private static final String KEY_EXTRA = "com.miritix.charlottedipanda.extra.KEY";
    private static final String PATH_EXTRA = "com.miritix.charlottedipanda.extra.PATH";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA);
        String key = intent.getStringExtra(KEY_EXTRA);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A map read here is not registered, so the change reaches only the file.
                map = AudioCacheLoader.read(this, filename);
            }
            // Path, then completion, then state. Each setter creates the entry if KEY is absent
            // and reports separately, so a live map's listener can see up to three changes.
            map.setItemPath(key, intent.getStringExtra(PATH_EXTRA));
            map.setItemComplete(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (Exception e) {
            // A missing file, unreadable JSON or a failed write all become ERROR. With a
            // registered map, the in-memory change has already been made by then.
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
