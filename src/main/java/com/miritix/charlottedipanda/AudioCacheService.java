/*
 * Keeps the map of downloaded audio files for the cache file that is current, and coordinates the
 * downloader, saver, loader and updater services through local broadcasts. Callers reach it
 * through AudioCacheApi after binding, or with start intents that onStartCommand routes. Requests
 * such as download() send work out to those services. The nested receivers then fold the results
 * back into the current AudioCacheMap and re-broadcast them under this class's own action names. A
 * static registry maps cache filenames to in-memory maps so a map can be found by name. Change and
 * save times decide whether a save is needed, and a count of active downloads keeps the service in
 * the foreground until the last download ends, at which point unsaved changes are written.
 */
package com.miritix.charlottedipanda;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service is both started and bound: onBind hands out a binder over this object, while
 * onStartCommand accepts the ACTION_ constants below; most fields are read and written on the main
 * thread by these entry points and by the receivers.
 */
@SuppressWarnings({"WeakerAccess"})
public class AudioCacheService extends Service implements AudioCacheApi {

    // ================================================================================
    // Constants
    // ================================================================================

    public static final String FILENAME_EXTRA = "com.miritix.charlottedipanda.extra.FILENAME";

    // The same id is used to create the channel in onCreate and to build the foreground
    // notification, so the two must stay equal or the notification has no channel on Android O and
    // later.
    private static final String FOREGROUND_CHANNEL_ID = "audio_cache";

    // Actions

    public static final String ACTION_START =
            "com.miritix.charlottedipanda.AudioCache.action.START";

    // FILENAME_EXTRA is optional here; when it is missing or empty, currentFilename is saved
    // instead.
    public static final String ACTION_SAVE_CACHE =
            "com.miritix.charlottedipanda.AudioCache.action.SAVE_CACHE";
    // Read by ACTION_SAVE_CACHE: false or absent always starts a save, while true starts one only
    // when isModified() reports unsaved changes.
    public static final String ONLY_IF_CHANGED_EXTRA =
            "com.miritix.charlottedipanda.extra.ONLY_IF_CHANGED";

    // Uses the same filename fallback as ACTION_SAVE_CACHE and then calls startLoader, which
    // ignores a file that is already loading.
    public static final String ACTION_LOAD_CACHE =
            "com.miritix.charlottedipanda.AudioCache.action.LOAD_CACHE";

    public static final String ACTION_SET_ITEM =
            "com.miritix.charlottedipanda.AudioCache.action.SET_ITEM";
    // Carries the item's URI, which is also its key in the cache map; it appears in start intents,
    // in downloader broadcasts and in every per-item broadcast sent from here.
    public static final String FROM_URI_EXTRA =
            "com.miritix.charlottedipanda.extra.FROM_URI";
    // The local file path of a cached item, as chosen by getUniqueItemPath in download() and
    // echoed back by the downloader.
    public static final String TO_PATH_EXTRA =
            "com.miritix.charlottedipanda.extra.TO_PATH";

    // Reads FROM_URI_EXTRA, OVERWRITE_EXTRA, AUTOPLAY_EXTRA and AUTOPLAY_INTENT_EXTRA and passes
    // them straight to download().
    public static final String ACTION_DOWNLOAD =
            "com.miritix.charlottedipanda.AudioCache.action.DOWNLOAD";
    // When true, download() skips the check for an existing downloaded file; the request sent on
    // to the downloader still carries false.
    public static final String OVERWRITE_EXTRA =
            "com.miritix.charlottedipanda.extra.OVERWRITE";

    // Reads FROM_URI_EXTRA and calls deleteItem, whose boolean result is dropped on this path.
    public static final String ACTION_DELETE =
            "com.miritix.charlottedipanda.AudioCache.action.DELETE";

    // Receiver filters

    public static final String STATUS_CHANGE_BROADCAST =
            "com.miritix.charlottedipanda.AudioCache.broadcast.STATUS_CHANGE";
    // Holds the item key in STATUS_CHANGE and ERROR broadcasts; broadcastError sends an empty
    // string when no key is known.
    public static final String FILE_EXTRA =
            "com.miritix.charlottedipanda.extra.FILE";
    // The CacheState enum's name(), so a receiver can turn it back with CacheState.valueOf.
    public static final String STATUS_EXTRA =
            "com.miritix.charlottedipanda.extra.STATUS";

    // Sent only when the saver reports SAVED for the file this service is currently saving.
    public static final String SAVED_BROADCAST =
            "com.miritix.charlottedipanda.AudioCache.broadcast.SAVED";

    // Relayed from the downloader's DOWNLOADING broadcast with the URI and target path.
    public static final String DOWNLOADING_BROADCAST =
            "com.miritix.charlottedipanda.AudioCache.broadcast.DOWNLOADING";

    // Sent both when the downloader finishes an item of the current cache and when the updater
    // finishes one for another cache file.
    public static final String DOWNLOADED_BROADCAST =
            "com.miritix.charlottedipanda.AudioCache.broadcast.DOWNLOADED";

    // Sent by download() instead of starting a transfer when the item is marked downloaded and its
    // file still exists.
    public static final String ALREADY_IN_CACHE_BROADCAST =
            "com.miritix.charlottedipanda.AudioCache.broadcast.ALREADY_IN_CACHE";

    // Sent after a file delete succeeds, both from deleteItem and from the map's delete listener.
    public static final String DELETED_BROADCAST =
            "com.miritix.charlottedipanda.AudioCache.broadcast.DELETED";

    // Carries FILENAME_EXTRA; sent after a load switches the current cache or after a
    // merge-and-delete load succeeds.
    public static final String LOADED_BROADCAST =
            "com.miritix.charlottedipanda.AudioCache.broadcast.LOADED";

    // Sent with or without ERROR_MESSAGE_EXTRA; see broadcastError and broadcastErrorMessage.
    public static final String ERROR_BROADCAST =
            "com.miritix.charlottedipanda.AudioCache.broadcast.ERROR";
    // Read from the downloader's ERROR broadcast and written into ERROR broadcasts sent from here.
    public static final String ERROR_MESSAGE_EXTRA =
            "com.miritix.charlottedipanda.extra.ERROR_MESSAGE";

    // Used for cancelled saves and loads and carries FILENAME_EXTRA; cancelled downloads are
    // reported as a STATUS_CHANGE to CANCELLED instead.
    public static final String CANCELLED_BROADCAST =
            "com.miritix.charlottedipanda.AudioCache.broadcast.CANCELLED";

    // Extras shared with the downloader, loader and updater services

    private static final String AUDIO_CACHE_FILENAME_EXTRA =
            "com.miritix.charlottedipanda.extra.AUDIO_CACHE_FILENAME";
    // Passed to the downloader in download() and read back from its DOWNLOADED broadcast and from
    // the updater's SAVED broadcast.
    private static final String AUTOPLAY_EXTRA =
            "com.miritix.charlottedipanda.extra.AUTOPLAY";
    // A PendingIntent fired when an autoplay item becomes available; CanceledException from send()
    // is swallowed wherever it is fired.
    private static final String AUTOPLAY_INTENT_EXTRA =
            "com.miritix.charlottedipanda.extra.AUTOPLAY_INTENT";
    // Set by loadAndMerge; the loader's reply carries it back so the receiver merges the loaded
    // map into the current one instead of switching to it.
    private static final String MERGE_AND_DELETE_EXTRA =
            "com.miritix.charlottedipanda.extra.MERGE_AND_DELETE";
    // KEY_EXTRA and PATH_EXTRA name the item and its file in requests to the updater and in its
    // replies.
    private static final String KEY_EXTRA =
            "com.miritix.charlottedipanda.extra.KEY";
    private static final String PATH_EXTRA =
            "com.miritix.charlottedipanda.extra.PATH";
    // Stamps download and cancel requests with the send time in milliseconds.
    private static final String TIMESTAMP_EXTRA =
            "com.miritix.charlottedipanda.extra.TIMESTAMP";

    // Content store keys

    private static final String NOTFOUND_KEY = "notfound_";

    // ================================================================================
    // Member variables
    // ================================================================================

    LocalBroadcastManager broadcastManager;

    // Number of downloads started by download() that have not yet reached a terminal result; it is
    // clamped at zero, and reaching zero triggers a save and leaves the foreground.
    private int activeCount;
    // Set in onCreate; used to push progress updates to the same notification id that
    // startForeground uses.
    private NotificationManager notificationManager;
    // Built lazily by getNotificationBuilder and reused, so progress updates replace one
    // notification rather than adding new ones.
    private NotificationCompat.Builder foregroundBuilder;

    // Name of the cache file whose map is in cache; the empty string means no file has been
    // selected yet.
    private String currentFilename = "";
    // A filename whose load waits for the running save; the saver receivers start it once that
    // save ends, and startLoader clears it when it starts that file.
    private String pendingFilename = "";
    // Name of the file the loader is working on, or empty; it stays null until onCreate sets it to
    // the empty string.
    private String loadingFilename;
    // Name of the file being saved, or empty; startSave uses it to skip a second save of the same
    // file while one is running.
    private String savingFilename;
    // Optional extra listener that receives every status change after the broadcast is sent.
    private StatusListener listener;

    // Millisecond time of the last status change or load; compared with lastSavedTime by
    // isModified().
    private long lastChangedTime;
    // Set to saveStartedTime, not to the finish time, when a save succeeds.
    private long lastSavedTime;
    // When the running save started: changes after it are not in the saved file.
    private long saveStartedTime;

    // The four receivers are created and registered in onCreate and unregistered and nulled in
    // onDestroy, so a null field means "not registered".
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // URIs whose downloads this service started and that have not finished; the set is dropped
    // back to null whenever it becomes empty.
    private Set<String> pendingUrls;

    // Attached to every map this service makes current, so deletions made by the map become
    // DELETED or ERROR broadcasts.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            // The error text is built from the unable_to_delete_file string resource with the path
            // filled in.
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Replaced by switchCurrent and mergeCache and set to null in onDestroy, which is why every
    // API method checks it for null first.
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    // Attached as the map's status listener whenever a map becomes current, so every item state
    // change is stamped, broadcast and forwarded.
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            // Stamping the time here is what makes isModified() true and lets saveIfModified write
            // the change later.
            lastChangedTime = System.currentTimeMillis();

            // Broadcast change
            Intent broadcast = new Intent();
            broadcast.setAction(STATUS_CHANGE_BROADCAST);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(STATUS_EXTRA, state.name());
            broadcast.putExtra(FILE_EXTRA, key);
            // Local broadcast, so it reaches only receivers registered within this app process.
            broadcastManager.sendBroadcast(broadcast);

            // Call listener
            StatusListener l = listener;
            if (l != null) {
                l.onStatusChanged(key, state);
            }
        }
    };

    // ================================================================================
    // Static members
    // ================================================================================

    private static Map<String,AudioCacheMap> cacheRegistry;

    // Capacity handed to every new AudioCacheMap made by this class.
    static int getDefaultCacheSize() {
        return 1024;
    }

    // Shared static registry: startSave registers a map under its filename just before starting
    // the saver, and switchCurrent uses it to reuse a map already in memory. A null or empty
    // filename is ignored, a null map removes the entry, and the map is created lazily as a
    // ConcurrentHashMap.
    static public void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
                if (cacheRegistry == null) {
                    return;
                }
            }
            if (cache != null) {
                // A second registration under the same filename replaces the earlier map.
                cacheRegistry.put(filename, cache);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    // Returns null for a null or empty filename, for an unregistered name, or when nothing has
    // been registered yet.
    static public AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            // Read into a local so the null check and the lookup see the same registry.
            Map<String,AudioCacheMap> map = cacheRegistry;
            if (map != null) {
                cache = map.get(filename);
            }
        }
        return cache;
    }

    // Records in the "AudioCacheService" preferences that a cache file should not be loaded again;
    // for example "old.cache" is stored as the key "notfound_old.cache" with the value true.
    // apply() writes to disk in the background.
    static private void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_KEY + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Reads the flag written by markNotFound and defaults to false; loadAndMerge uses it to skip
    // files that were already merged or were missing.
    static private boolean isMarkedNotFound(Context context, String filename) {
        boolean markedNotFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                markedNotFound = sp.getBoolean(NOTFOUND_KEY + filename, false);
            }
        }
        return markedNotFound;
    }

    // ================================================================================
    // Internal (private)
    // ================================================================================

    @Override
    public void onCreate() {
        super.onCreate();

        // broadcastManager must be set before anything else runs, since the status listener and
        // every receiver send through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O onward; on older versions the builder's
        // channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(FOREGROUND_CHANNEL_ID, name, importance);
            // Low importance, no badge, lights or vibration, and hidden on the lock screen, so the
            // download notification stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Makes sure a usable map is current before the receivers can deliver results into it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Attaching the listener here ties status changes of the initial map to broadcasts and to
        // lastChangedTime.
        cache.listener = statusListener;

        // Register receivers
        if (downloaderReceiver == null) {
            // The downloader's five results are all routed to FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter("com.miritix.charlottedipanda.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.miritix.charlottedipanda.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.miritix.charlottedipanda.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.miritix.charlottedipanda.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.miritix.charlottedipanda.FileDownloader.broadcast.ERROR");
            // An intent that carries CATEGORY_DEFAULT matches a filter only when the filter lists
            // that category, so each filter adds it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            // The saver's three results; AudioCacheSaverReceiver matches each one against
            // savingFilename.
            IntentFilter filter = new IntentFilter("com.miritix.charlottedipanda.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.miritix.charlottedipanda.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.miritix.charlottedipanda.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save is in progress when the receiver is first registered.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            // The loader's four results, including FILE_NOT_FOUND, which a merge-and-delete load
            // uses to mark the file.
            IntentFilter filter = new IntentFilter("com.miritix.charlottedipanda.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.miritix.charlottedipanda.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.miritix.charlottedipanda.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.miritix.charlottedipanda.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // No load is in progress when the receiver is first registered.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            // The updater reports on items saved into cache files other than the current one.
            IntentFilter filter = new IntentFilter("com.miritix.charlottedipanda.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.miritix.charlottedipanda.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.miritix.charlottedipanda.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no late result can touch the map while it is being saved
        // and released.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename lets the saveIfModified call below start a save even if one
            // was marked as running.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This must run before cache is set to null, because startSave registers and saves the map
        // held in cache.
        saveIfModified();

        // Detaching both listeners stops the registered map, which may outlive this service, from
        // calling back into it.
        if (cache != null) {
            cache.listener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Nothing extra is done when the task is removed; work already running in other services
        // continues.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are used without a null check.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Do nothing other than start the service.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            // An empty or missing filename falls back to the current cache file, when one is set.
            if ((filename == null || filename.length() == 0) && currentFilename != null &&
                    currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // Worked cases: with no ONLY_IF_CHANGED extra the second clause is true and a save
            // starts; with the extra set to true and lastChangedTime 5000 against lastSavedTime
            // 4000 a save starts; with both at 4000 nothing happens.
            if ((intent.getBooleanExtra(ONLY_IF_CHANGED_EXTRA, false) && isModified()) ||
                    !intent.getBooleanExtra(ONLY_IF_CHANGED_EXTRA, false)) {
                saveFile(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            if ((filename == null || filename.length() == 0) && currentFilename != null &&
                    currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // startLoader ignores an empty name, so a request with no filename and no current file
            // does nothing.
            startLoader(filename);
        } else if (!action.equals(ACTION_SET_ITEM)) {
            if (action.equals(ACTION_DOWNLOAD)) {
                String uri = intent.getStringExtra(FROM_URI_EXTRA);
                boolean overwrite = intent.getBooleanExtra(OVERWRITE_EXTRA, false);
                boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);
                PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
                download(uri, overwrite, autoplay, autoplayIntent);
            } else if (action.equals(ACTION_DELETE)) {
                String uri = intent.getStringExtra(FROM_URI_EXTRA);
                deleteItem(uri);
            }
        }
        // Not sticky, so the service is not restarted with a null intent after the process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients reach the AudioCacheApi methods below through the binder.
        return new ServiceBinder<AudioCacheApi>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // True only when a change is newer than the start time of the last successful save; for
    // example a change at 5000 against a save started at 4000 is unsaved.
    private boolean isModified() {
        return lastChangedTime > lastSavedTime;
    }

    private void saveIfModified() {
        if (isModified()) {
            // Saves the current map under the current name; startSave does nothing if no file has
            // been selected.
            startSave(currentFilename, cache);
        }
    }

    // Needs a non-empty filename and a map, and skips a file that is already being saved. The map
    // is registered first so that it can be found by its filename while the save runs.
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra(FILENAME_EXTRA, filename);
            savingFilename = filename;
            // Recorded so a successful save sets lastSavedTime to this moment: a change at 6000
            // during a save started at 5000 still leaves isModified() true.
            saveStartedTime = System.currentTimeMillis();
            // Started as a foreground service, which on Android O and later lets the save start
            // while the app is in the background.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    void startLoader(String filename) {

        // Skips an empty name and a file already loading; a file that finished loading can be
        // requested again.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(FILENAME_EXTRA, filename);
            loadingFilename = filename;
            // The loader replies with a broadcast that AudioCacheLoaderReceiver handles;
            // loadingFilename is cleared there.
            startService(intent);

            // If this is the pending filename, clear it.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    // Makes the map registered under filename current, or creates, registers and starts loading a
    // fresh one. With merge set, the items of the map being replaced are merged into the
    // registered one.
    private void switchCurrent(String filename, boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        // No map is in memory under this name, so an empty map stands in until the loader returns
        // the file's contents.
        if (newCache == null) {
            // Use a fresh cache for the new filename
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.listener = statusListener;
            registerCache(filename, cache);
            // When the load finishes, the loader receiver calls switchCurrent again for this name,
            // and the map registered by then is made current.
            startLoader(filename);
        } else {
            // Use the cache for the new filename
            newCache.deleteListener = deleteListener;
            newCache.listener = statusListener;
            // The merge is skipped when both references are the same map, since that would merge a
            // map into itself.
            if (merge && cache != null && newCache != cache) {
                newCache.mergeCache(cache);
            }
            cache = newCache;
        }
        // The name is updated in both branches, so downloads started afterwards are tagged with
        // this file.
        currentFilename = filename;
    }

    // Runs when a merge-and-delete load finishes: the loaded map absorbs the current one, becomes
    // current under currentFilename, and the other file is deleted and forgotten. Returns true
    // only when a map was registered under filename; the current file, and an empty name, are
    // refused.
    private boolean mergeCache(String filename) {
        boolean merged = false;

        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap otherCache = getCache(filename);
            if (otherCache != null) {
                if (otherCache != null) {
                    otherCache.deleteListener = deleteListener;
                    otherCache.listener = statusListener;
                    if (otherCache != cache && cache != null) {
                        otherCache.mergeCache(cache);
                    }
                    // After this line one map is registered under both names until the other entry
                    // is removed further down.
                    cache = otherCache;
                    registerCache(currentFilename, cache);
                }

                // Delete the cache file.
                File cacheFile = getFileStreamPath(filename);
                // getFileStreamPath resolves the name inside the app's private files directory.
                String cacheFilePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    // The deletion runs in a task, and its result is handed to
                    // MergedCacheDeleteCallback.
                    FileDeleteTask deleteTask = new FileDeleteTask(
                            new MergedCacheDeleteCallback(this, cacheFilePath));
                    deleteTask.execute(cacheFilePath);
                }

                // Remove cache reference.
                markNotFound(this, filename);
                final Map<String,AudioCacheMap> registry = cacheRegistry;
                if (filename != null && filename.length() > 0 && registry != null) {
                    // Removing the entry leaves the merged map reachable only under the current
                    // filename.
                    registry.remove(filename);
                }

                merged = true;
            }
        }

        return merged;
    }

    private void saveCurrent() {
        // Register the current cache.
        final String currentFilename = this.currentFilename;
        final AudioCacheMap cache = this.cache;
        registerCache(currentFilename, cache);

        // Save the current cache.
        saveFile(currentFilename);
    }

    private void saveFile(String filename) {
        // Always saves the map that is current at the time of the call, under whatever name is
        // given.
        startSave(filename, cache);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once with download status text and icon; callers set the content text and progress
        // on each use before build().
        if (foregroundBuilder == null) {
            foregroundBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    FOREGROUND_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return foregroundBuilder;
    }

    // The set is created on first use; adding a URI already present has no effect.
    private void markPending(String uri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(uri);
    }

    // Null-safe on both the set and the URI, and reads the field once into a local.
    boolean isPending(String uri) {
        Set<String> urls = pendingUrls;
        return urls != null && uri != null && urls.contains(uri);
    }

    // Returns the part after the last slash: "music/a/b.mp3" gives "b.mp3", and "dir\\x.mp3", with
    // no forward slash, gives "x.mp3". A name without any slash is returned unchanged, and null
    // gives "".
    private static String getFileName(String filename) {
        if (filename != null) {
            int lastSlash = filename.lastIndexOf('/');
            if (lastSlash < 0) {
                // Haven't found a forward slash. Check for a backslash instead.
                lastSlash = filename.lastIndexOf('\\');
            }
            if (lastSlash >= 0) {
                // Found a slash
                filename = filename.substring(lastSlash + 1);
            }
        } else {
            filename = "";
        }
        return filename;
    }

    // ================================================================================
    // Broadcast receivers
    // ================================================================================

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All five downloader results arrive here; for each one, an item is handled when the
            // download was tagged with the current cache file or the URI is already registered in
            // the current map.
            final String action = intent.getAction();
            // The cache file that was current when download() sent the request, since it copies
            // currentFilename into this extra.
            final String filename = intent.getStringExtra(
                    AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA);
            // False when the download was started under another cache file or carries no file
            // name.
            boolean isCurrent = (filename != null && filename.equals(currentFilename));

            if ("com.miritix.charlottedipanda.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // Filter by filename or existing registration.
                final String uri = intent.getStringExtra(FROM_URI_EXTRA);
                // A DOWNLOADING result for an unknown URI under another cache file is dropped.
                if (uri == null || uri.length() == 0 || (!isCurrent && !cache.isRegistered(uri))) {
                    return;
                }

                // Ensure the download is recorded as active in the current cache
                final String path = intent.getStringExtra(TO_PATH_EXTRA);

                // Setting the status also fires statusListener, which stamps lastChangedTime and
                // sends STATUS_CHANGE.
                cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);

                // Makes sure a download this service did not start itself still counts as active.
                markPending(uri);

                // Broadcast change locally
                Intent broadcast = new Intent();
                broadcast.setAction(DOWNLOADING_BROADCAST);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(FROM_URI_EXTRA, uri);
                broadcast.putExtra(TO_PATH_EXTRA, path);
                broadcastManager.sendBroadcast(broadcast);
            }

            // A DOWNLOADED result is handled in two parts: the item is recorded in the current map
            // when it belongs there, and a result for another cache file is also handed to the
            // updater.
            if ("com.miritix.charlottedipanda.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String uri = intent.getStringExtra(FROM_URI_EXTRA);
                if (uri == null || uri.length() == 0) {
                    return;
                }

                // Filter by filename or existing registration.
                if (isCurrent || cache.isRegistered(uri)) {

                    // Record as downloaded
                    final String path = intent.getStringExtra(TO_PATH_EXTRA);

                    // The item is marked complete before its status changes, so listeners told of
                    // DOWNLOADED find it complete.
                    cache.setItemComplete(uri, true);
                    cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                    // Autoplay fires only after the file is recorded, so the intent's target can
                    // read the finished file.
                    boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    boolean decrement = false;

                    // Only downloads counted by this service lower activeCount; a download of an
                    // already-registered URI that is not current and not pending leaves it alone.
                    if (isCurrent || isPending(uri)) {
                        decrement = true;
                    }

                    // Removing the URI lets the same item be downloaded again later.
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    // Broadcast change locally
                    broadcastDownloaded(uri, path);
                    if (decrement) {
                        // Example: two downloads give a count of 2; the first completion drops it
                        // to 1, and the second drops it to 0, which saves unsaved changes and
                        // removes the foreground notification.
                        if (--activeCount <= 0) {
                            activeCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }

                // If it's not for the current cache then dispatch an update
                if (!isCurrent) {
                    // The path check needs a non-empty file, URI and path before the updater is
                    // asked to write into that other cache file.
                    final String path = intent.getStringExtra(TO_PATH_EXTRA);
                    if (filename != null && !filename.isEmpty() &&
                            uri != null && !uri.isEmpty() &&
                            path != null && !path.isEmpty()) {
                        Intent updater = new Intent(
                                "com.miritix.charlottedipanda.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                        if (intent != null) {
                            // All of the downloader's extras, including autoplay, are passed on,
                            // then the updater's own keys are set on top of them.
                            updater.putExtras(intent.getExtras());
                        }
                        updater.putExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA, filename);
                        updater.putExtra(KEY_EXTRA, uri);
                        updater.putExtra(PATH_EXTRA, path);
                        // AudioCacheUpdaterReceiver handles the updater's reply, which releases
                        // the pending count for this URI.
                        ContextCompat.startForegroundService(AudioCacheService.this, updater);
                    }
                }
                // Nothing else in this receiver applies to a DOWNLOADED result.
                return;
            }

            if ("com.miritix.charlottedipanda.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // Filter by filename or existing registration.
                final String uri = intent.getStringExtra(FROM_URI_EXTRA);
                // Progress is shown only for items of the current cache file or for URIs
                // registered in the current map.
                if (uri == null || uri.length() == 0 || !(isCurrent || cache.isRegistered(uri))) {
                    return;
                }

                // Byte counts default to 0 when absent.
                final long progress = intent.getLongExtra("com.miritix.charlottedipanda.extra.PROGRESS_BYTES", 0);
                final long total = intent.getLongExtra("com.miritix.charlottedipanda.extra.TOTAL_BYTES", 0);
                final String path = intent.getStringExtra(TO_PATH_EXTRA);

                String fileName = "";
                if (path != null) {
                    fileName = getFileName(path);
                }

                // The longs are cast to int, so counts above Integer.MAX_VALUE wrap around.
                Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int)total, (int)progress, false)
                        .build();

                // Uses the same id as startForeground, so the foreground notification is updated
                // in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            // A cancelled download sets the item to CANCELLED and, when it was counted, releases
            // its share of activeCount.
            if ("com.miritix.charlottedipanda.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // Filter by filename or existing registration
                final String uri = intent.getStringExtra(FROM_URI_EXTRA);
                if (uri == null || uri.length() == 0 || (!isCurrent && !cache.isRegistered(uri))) {
                    return;
                }

                cache.setStatus(uri, CacheItem.CacheState.CANCELLED);

                // If not currently active, nothing left to do below
                if (isCurrent || isPending(uri)) {

                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    // Same count handling as for DOWNLOADED; the last download to end triggers the
                    // save and leaves the foreground.
                    if (--activeCount <= 0) {
                        activeCount = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }

            // A failed download sets the item to ERROR and sends an ERROR broadcast, with the
            // downloader's message when one is given.
            if ("com.miritix.charlottedipanda.FileDownloader.broadcast.ERROR".equals(action)) {

                // Filter by filename or existing registration
                final String uri = intent.getStringExtra(FROM_URI_EXTRA);
                if (uri == null || uri.length() == 0 || (!isCurrent && !cache.isRegistered(uri))) {
                    return;
                }

                cache.setStatus(uri, CacheItem.CacheState.ERROR);

                // Broadcast an error
                String errorMessage = intent.getStringExtra(ERROR_MESSAGE_EXTRA);

                // A non-empty message is forwarded along with the URI; otherwise a bare error with
                // an empty file key is sent.
                if (errorMessage != null && errorMessage.length() > 0) {
                    broadcastErrorMessage(uri, errorMessage);
                } else {
                    broadcastError();
                }

                // If not currently active, nothing left to do below
                if (isCurrent || isPending(uri)) {

                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    // Errors end a download just as completion does, so the count is released here
                    // too.
                    if (--activeCount <= 0) {
                        activeCount = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // Only results for savingFilename count; a result for any other file is ignored, which also
    // drops a reply that arrives after onDestroy has cleared the name.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.miritix.charlottedipanda.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                if (filename != null && filename.equals(savingFilename)) {
                    // The save's start time, not the time now, becomes the saved mark, so changes
                    // made during the save still count as unsaved.
                    lastSavedTime = saveStartedTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction(SAVED_BROADCAST);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(FILENAME_EXTRA, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    // Clearing the name lets a later save of the same file start.
                    savingFilename = "";

                    // Resume loading
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // A load deferred by the save starts now; startLoader also clears
                        // pendingFilename when the two names match.
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.miritix.charlottedipanda.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // A cancelled save leaves lastSavedTime unchanged, so the same changes remain
                // unsaved.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    // Resume loading
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.miritix.charlottedipanda.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // A failed save also leaves lastSavedTime unchanged, so the next saveIfModified
                // tries again.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    // Resume loading
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    // Loader results come back either for a normal load started by startLoader or for a
    // merge-and-delete load started by loadAndMerge, told apart by MERGE_AND_DELETE_EXTRA.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.miritix.charlottedipanda.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                if (filename != null && filename.length() > 0) {
                    // The merge path never compares against loadingFilename, because loadAndMerge
                    // starts the loader without setting it.
                    if (intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false)) {
                        // Merge and delete
                        if (mergeCache(filename)) {
                            // A successful merge stamps a change, so the merged map is saved under
                            // the current name later.
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Switch the current cache
                        if (filename.equals(currentFilename)) {
                            // A load that finishes after the user switched to another file is
                            // ignored, because it no longer matches currentFilename.
                            switchCurrent(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // loadingFilename is cleared only when the loaded file is current, so
                            // a loaded file that is no longer current stays marked as loading.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.miritix.charlottedipanda.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // A cancel counts only for the file being loaded.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.miritix.charlottedipanda.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // For a merge-and-delete load the missing file is marked so loadAndMerge does not
                // request it again.
                if (intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false)) {
                    // Pretend it's loaded by making sure we don't keep trying to load it.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.miritix.charlottedipanda.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Errors from merge-and-delete loads are dropped with no broadcast.
                if (!intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // The updater's replies end downloads that were handed off for other cache files; a reply for
    // a URI this service is not counting still produces a DOWNLOADED broadcast but leaves
    // activeCount alone.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.miritix.charlottedipanda.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Each action needs a non-empty key before doing anything.
                String key = intent.getStringExtra(KEY_EXTRA);
                if (key == null || key.length() == 0) {
                    return;
                }
                String path = intent.getStringExtra(PATH_EXTRA);
                // The autoplay request is carried through the updater because the downloader's
                // extras were copied into its intent.
                if (intent.getBooleanExtra(AUTOPLAY_EXTRA, false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // Only URIs counted by this service release part of activeCount.
                if (isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    // Broadcast completion
                    broadcastDownloaded(key, path);

                    // Remove from notification
                    if (--activeCount <= 0) {
                        activeCount = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                } else {
                    // Broadcast completion
                    broadcastDownloaded(key, path);
                }
            } else if ("com.miritix.charlottedipanda.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(KEY_EXTRA);
                if (key == null || key.length() == 0) {
                    return;
                }
                // A cancelled update releases the count without a broadcast.
                if (isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    // Remove from notification
                    if (--activeCount <= 0) {
                        activeCount = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            } else if ("com.miritix.charlottedipanda.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(KEY_EXTRA);
                if (key == null || key.length() == 0) {
                    return;
                }
                // A failed update also releases the count without sending an error broadcast.
                if (isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    // Remove from notification
                    if (--activeCount <= 0) {
                        activeCount = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // ================================================================================
    // AudioCacheApi implementation
    // ================================================================================

    @Override
    public void selectCache(String filename) {
        // filename must not be null; an empty name is ignored. Choosing the current file again
        // does nothing.
        if (filename.length() > 0) {
            // After onDestroy, or in any state without a map, the chosen file becomes current with
            // no merge.
            if (cache == null) {
                switchCurrent(filename, false);
            } else if (!filename.equals(currentFilename)) {
                // With no file selected, items gathered so far go into the new file's map rather
                // than being lost.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    // Get the new cache and merge the one we have.
                    switchCurrent(filename, true);
                } else {
                    // The old file is saved before the switch; saveCurrent registers its map, so
                    // it can be reused if that file is chosen again.
                    saveCurrent();
                    switchCurrent(filename, false);
                }
            }
        }
    }

    // filename must not be null. Files already marked not found and the current file are skipped.
    @Override
    public void loadAndMerge(String filename) {
        if (filename.length() > 0 &&
                !isMarkedNotFound(this, filename) &&
                !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(FILENAME_EXTRA, filename);
            intent.putExtra(MERGE_AND_DELETE_EXTRA, true);
            // No loadingFilename is recorded, so several merge loads can be running at once.
            startService(intent);
        }
    }

    // Returns "" when there is no current map.
    @Override
    public String getCacheDirectory() {
        String directory = "";

        if (cache != null) {
            directory = cache.getCacheDirectory();
        }

        return directory;
    }

    // This and the next three setters pass straight through to the current map and do nothing when
    // there is none.
    @Override
    public void setItemSize(String key, int size) {
        if (cache != null) {
            cache.setItemSize(key, size);
        }
    }

    @Override
    public void setItemProgress(String key, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setItemProgress(key, progress, status);
        }
    }

    @Override
    public void setItemComplete(String key, boolean complete) {
        if (cache != null) {
            cache.setItemComplete(key, complete);
        }
    }

    @Override
    public void setItemState(String key, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public boolean downloadItem(String uri) {
        // A plain download with no overwrite and no autoplay.
        return download(uri, false, false, null);
    }

    // Returns true if the URI is already pending or its file is already in the cache. Returns
    // false when nothing starts: no cache, an empty URI, or no network. Foreground is entered
    // only when a download starts, so each entry is matched by a terminal result.
    @Override
    public boolean download(String uri, boolean overwrite, boolean autoplay,
                            PendingIntent autoplayIntent) {
        boolean downloadStarted = false;

        // Already being downloaded
        if (isPending(uri)) {
            // Returns true for a pending URI before the null checks, so a second request while the
            // first is running starts nothing.
            return true;
        }

        if (cache == null || uri == null || uri.length() == 0) {
            // A null or empty URI, or no map, starts nothing.
            return false;
        }

        // Do not download again if already downloaded and the file exists, unless overwriting.
        if (!overwrite && cache.isDownloaded(uri)) {
            // The item counts as cached only if its recorded file is still on disk; otherwise the
            // code falls through and downloads it again.
            String toPath = cache.getItemPath(uri);
            File file = new File(toPath);
            if (file.exists()) {
                // Setting READY also stamps lastChangedTime through the status listener.
                cache.setStatus(uri, CacheItem.CacheState.READY);

                // Broadcast change
                broadcastAlreadyInCache(uri, toPath);

                // A download-and-play request plays the cached file at once.
                if (autoplay && autoplayIntent != null) {
                    try {
                        autoplayIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                    }
                }

                return true;
            }
        }

        // Offline, nothing is queued or marked and the method returns false.
        if (NetworkChecker.isConnected()) {
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // The count rises before the service enters the foreground, and each terminal result
            // for a counted URI lowers it again.
            activeCount++;
            // Repeated calls reuse one notification id, so several downloads share a single
            // notification.
            startForeground(R.id.audio_download_notification, notification);

            // QUEUED is what cancelDownload checks for before the transfer reports DOWNLOADING.
            cache.setStatus(uri, CacheItem.CacheState.QUEUED);

            // Ensure cache directory exists
            File directory = new File(cache.getCacheDirectory());
            // mkdirs() returns false when the directory already exists; that result is not used.
            directory.mkdirs();

            // Register item
            final String toPath = cache.getUniqueItemPath(uri);
            // The path is stored before the request is sent, so the item has a path while the
            // download is queued.
            cache.setItemPath(uri, toPath);

            // Start download
            downloadStarted = true;
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(FROM_URI_EXTRA, uri);
            intent.putExtra(TO_PATH_EXTRA, cache.getItemPath(uri));
            intent.putExtra("com.miritix.charlottedipanda.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(AUTOPLAY_EXTRA, autoplay);
            // The downloader echoes this name back, and FileDownloaderReceiver compares it to
            // decide whether the result belongs to the current file.
            intent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentFilename);
            intent.putExtra(TIMESTAMP_EXTRA, System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra(AUTOPLAY_INTENT_EXTRA, autoplayIntent);
            }
            intent.putExtra(OVERWRITE_EXTRA, false);
            // HTML responses are listed as not acceptable in the request to the downloader.
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra(
                    "com.miritix.charlottedipanda.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(intent);

            // Marking the URI pending makes repeat calls return early until a terminal result
            // removes it.
            markPending(uri);
        }

        return downloadStarted;
    }

    // A no-op unless the item is QUEUED or DOWNLOADING; the downloader's CANCELLED broadcast then
    // updates the item and the count.
    @Override
    public void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() == 0) {
            return;
        }

        CacheItem.CacheState status = cache.getStatus(uri);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent(
                    "com.miritix.charlottedipanda.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class);

            intent.putExtra(FROM_URI_EXTRA, uri);
            intent.putExtra(TIMESTAMP_EXTRA, System.currentTimeMillis());
            // The cache filename is sent along with the cancel request, as it is with the download
            // request.
            intent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentFilename);
            startService(intent);
        }
    }

    @Override
    public boolean deleteItem(String uri) {
        // Returns false with no map, with an empty URI, or when offline, even for a file that is
        // on disk.
        if (cache == null || uri == null || uri.length() == 0 || !NetworkChecker.isConnected()) {
            return false;
        }

        // Only downloaded items are handled; true means a delete was started or the record was
        // reset, not that the file is already gone.
        if (cache.isDownloaded(uri)) {
            final String path = cache.getItemPath(uri);

            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {

                    // Delete file and mark for re-download
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // The callback runs after the task finishes and uses whatever map
                                // is current by then.
                                cache.setItemComplete(uri, false);
                                cache.setStatus(uri, CacheItem.CacheState.READY);

                                // Broadcast change
                                broadcastDeleted(uri, path);
                            } else {
                                // Broadcast failure.
                                broadcastErrorMessage(uri,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    // The file is already missing, so only the record is reset and no broadcast is
                    // sent.
                    cache.setItemComplete(uri, false);
                    cache.setStatus(uri, CacheItem.CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public CacheItem getItem(String uri) {
        // Without a map the empty item is returned instead of null.
        CacheItem item = CacheItem.getEmpty();

        if (cache != null) {
            item = cache.getItem(uri);
        }

        return item;
    }

    // This and the getters below return false or "" when there is no current map.
    @Override
    public boolean hasItem(String uri) {
        boolean registered = false;

        if (cache != null) {
            registered = cache.isRegistered(uri);
        }

        return registered;
    }

    @Override
    public boolean isDownloaded(String uri) {
        boolean downloaded = false;

        if (cache != null) {
            downloaded = cache.isDownloaded(uri);
        }

        return downloaded;
    }

    @Override
    public String getItemPath(String uri) {
        String path = "";

        if (cache != null) {
            path = cache.getItemPath(uri);
        }

        return path;
    }

    @Override
    public String getItemFileName(String uri) {
        String filename = "";

        if (cache != null) {
            filename = cache.getItemFileName(uri);
        }

        return filename;
    }

    // ================================================================================
    // Broadcasts
    // ================================================================================

    void broadcastDownloaded(String uri, String path) {
        // Read by clients; the URI and path identify the finished item.
        Intent broadcast = new Intent();
        broadcast.setAction(DOWNLOADED_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FROM_URI_EXTRA, uri);
        broadcast.putExtra(TO_PATH_EXTRA, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    // Tells clients the file is usable without a network transfer.
    void broadcastAlreadyInCache(String uri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(ALREADY_IN_CACHE_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FROM_URI_EXTRA, uri);
        broadcast.putExtra(TO_PATH_EXTRA, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    // Used by deleteItem and by the map's delete listener.
    void broadcastDeleted(String uri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(DELETED_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FROM_URI_EXTRA, uri);
        broadcast.putExtra(TO_PATH_EXTRA, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    // Sent after either a switch or a merge finishes loading the named file.
    void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(LOADED_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    // Used for cancelled saves and loads.
    void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(CANCELLED_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    // Sent with an empty FILE_EXTRA and no message, for failures not tied to a single item.
    void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILE_EXTRA, "");
        broadcastManager.sendBroadcast(broadcast);
    }

    // Pairs the item key with readable text, such as the delete failure message or the
    // downloader's error text.
    void broadcastErrorMessage(String uri, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(ERROR_MESSAGE_EXTRA, message);
        broadcast.putExtra(FILE_EXTRA, uri);
        broadcastManager.sendBroadcast(broadcast);
    }
}
