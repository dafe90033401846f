/*
 * Runs as an IntentService that loads a Playlist from a file, expands the current Playlist into a
 * full one from four string-array resources, and saves the current Playlist, reporting each
 * outcome through local broadcasts. The static currentPlaylist is shared between requests: a
 * successful load or expansion replaces it, while save and expand read it, so those two act on
 * whatever a load, expansion or setCurrentPlaylist left there. Each status change is kept in an
 * instance field, which broadcasts copy, and persisted to private SharedPreferences, which the
 * static readStatus family queries from any component. Cancel intents are caught in onStartCommand
 * on the main thread and mark the active loader and expander, which the worker thread checks after
 * each step. AudioService is told of each successful load and expansion.
 */
package com.miritix.charlottedipanda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

/**
 * Loads saved Playlists, expands a template Playlist using string-array
 * resources, and saves Playlists. Requests are handled on the
 * IntentService's background thread.
 */
public class Audio550175_PlaylistManager extends IntentService {
    /**
     * Returned by getActionPrefix; every action and broadcast string below begins with this text
     * but is written out in full.
     */
    private static final String ACTION_PREFIX =
      "com.miritix.charlottedipanda.Audio550175.PlaylistManager.";
    /**
     * Each action is dispatched on in onHandleIntent; createLoadIntent builds the load intent.
     */
    private static final String ACTION_LOAD =
      "com.miritix.charlottedipanda.Audio550175.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
      "com.miritix.charlottedipanda.Audio550175.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
      "com.miritix.charlottedipanda.Audio550175.PlaylistManager.action.SAVE";
    /**
     * Caught in onStartCommand before queuing, so it takes effect while an earlier request is
     * still being handled.
     */
    private static final String ACTION_CANCEL =
      "com.miritix.charlottedipanda.Audio550175.PlaylistManager.action.CANCEL";
    /**
     * LOADED carries filename and playlist id, NOT_LOADED carries status and filename, EXPANDED
     * carries the playlist id, SAVED carries the filename, and ERROR carries status plus whichever
     * of filename and id are known.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
      "com.miritix.charlottedipanda.Audio550175.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.miritix.charlottedipanda.Audio550175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.miritix.charlottedipanda.Audio550175.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
      "com.miritix.charlottedipanda.Audio550175.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
      "com.miritix.charlottedipanda.Audio550175.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix without the Audio550175 segment, so they do not start with
     * ACTION_PREFIX.
     */
    private static final String EXTRA_FILENAME =
      "com.miritix.charlottedipanda.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.miritix.charlottedipanda.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
      "com.miritix.charlottedipanda.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
      "com.miritix.charlottedipanda.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These four resource-id extras are read with a default of 0 and passed directly to
     * getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID =
      "com.miritix.charlottedipanda.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
      "com.miritix.charlottedipanda.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.miritix.charlottedipanda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.miritix.charlottedipanda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.miritix.charlottedipanda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Names the SharedPreferences file that putStatus writes and readStatus reads; the status is
     * stored under PREF_KEY_STATUS as the enum constant's name.
     */
    private static final String STATE_STORE_KEY =
      "com.miritix.charlottedipanda.Audio550175.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * One day. Used when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_PREF_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static so the static getter and setter can reach it with no service instance.
     */
    private static Playlist    currentPlaylist     = null;
    /**
     * Assigned in onCreate, so every broadcast depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
     * those writes visible across the two threads.
     */
    private volatile boolean                   cancelled;
    /**
     * Hold the current request's expander and file object so onStartCommand and onDestroy can
     * cancel them; each keeps its last object after the request ends.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile     loader;
    /**
     * Mirrors the last persisted status; broadcastError and the not-loaded broadcast copy it into
     * EXTRA_STATUS.
     */
    private volatile ManagerStatus             status          = ManagerStatus.UNKNOWN;

    /**
     * Constructs a Playlist loader.
     */
    public Audio550175_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio550175_PlaylistManager");
    }

    /**
     * Prepares an Intent for loading the Playlist saved under
     * {@code filename}, regardless of its age.
     *
     * @param filename The name of the file to load.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Explicit intent: the action plus this service's class, with no data URI.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio550175_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the staleness check; leaving the extra out would apply the one-day default
        // instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the Playlist currently loaded. This should be called
     * only after the corresponding BROADCAST_PLAYLIST_LOADED
     * broadcast has been received.
     */
    static Playlist getCurrentPlaylist() {
        // Null until a load, an expansion or setCurrentPlaylist has assigned a playlist.
        return currentPlaylist;
    }

    /**
     * Indicates whether the PlaylistManager is currently expanding a
     * Playlist.
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted status rather than an instance field, so it works from any component
        // even when the service is not running.
        return readStatus(context) == ManagerStatus.EXPANDING;
    }

    /**
     * Indicates whether the PlaylistManager is currently loading or
     * expanding a Playlist.
     */
    static boolean isLoading(final ContextWrapper context) {
        final ManagerStatus status = readStatus(context);
        // EXPANDING makes both isLoading and isSaving report true.
        return (status == ManagerStatus.LOADING || status == ManagerStatus.EXPANDING);
    }

    /**
     * Indicates whether the PlaylistManager is currently saving or
     * expanding a Playlist.
     */
    static boolean isSaving(final ContextWrapper context) {
        final ManagerStatus status = readStatus(context);
        return (status == ManagerStatus.SAVING || status == ManagerStatus.EXPANDING);
    }

    /**
     * Reads the PlaylistManager's saved {@code status}, which may be
     * updated as requests are processed and completed. This value is
     * also broadcast as errors or success messages occur.
     *
     * @see ManagerStatus#valueOf(java.lang.String)
     */
    static ManagerStatus readStatus(final ContextWrapper context) {
        // Stays UNKNOWN when no preferences file exists or no request has stored a status yet.
        ManagerStatus status = ManagerStatus.UNKNOWN;
        final SharedPreferences preferences =
          context.getSharedPreferences(STATE_STORE_KEY, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_KEY_STATUS)) {
            // The getString default goes unused because contains was checked; a stored name
            // matching no constant makes valueOf throw IllegalArgumentException.
            status =
              ManagerStatus.valueOf(preferences.getString(
              PREF_KEY_STATUS, ManagerStatus.UNKNOWN.name()));
        }        
        return status;
    }

    /**
     * Returns a prefix (context) string that can be used to create
     * class-specific actions, if needed.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the Playlist saved under {@code filename}. Returns
     * {@code null} if it is missing, could not be read, or is older
     * than {@code maxAge} when {@code maxAge} is positive.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Remains null on every path except a successful read.
        Playlist playlist = null;
        // Stored in the field so onStartCommand or onDestroy can set its state to CANCELLED while
        // open or read is running.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Start time is taken before open, so age is measured from when this request
                // began.
                final long start = System.currentTimeMillis();
                loader.open(this, filename);
                // When open reports cancellation or failure without throwing, no status is set
                // here and the status stays LOADING from onHandleIntent.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: maxAge is one day (86,400,000 ms) and the file stamp is 90,000,000
                    // ms before start, so age exceeds maxAge and the status becomes STALE; a stamp
                    // after start gives a negative age, also STALE.
                    final long age = start - loader.fileTimestamp;
                    if (maxAge >  0 && (age < 0 || age > maxAge)) {
                        setStatus(ManagerStatus.STALE);
                    }
                    else {
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        playlist = loader.read(this);
                        setStatus(ManagerStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (java.io.FileNotFoundException exception) {
                setStatus(ManagerStatus.NOT_FOUND);
            } catch (java.io.IOException exception) {
                exception.printStackTrace();
                setStatus(ManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves {@code playlist} under {@code filename} and broadcasts
     * either success or an error.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Collects validation failures and write failures into a single error path at the end.
        boolean broadcastError = false;
        // A null or empty filename, or no playlist, skips writing and goes straight to
        // ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            broadcastError = true;
        }
        else {
            // Set again here because this method is also reached after an expansion, when the
            // status is EXPANDED.
            setStatus(ManagerStatus.SAVING);
            // The writer is stored in loader so a cancel can mark it like a load.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(ManagerStatus.SAVED);
                    broadcastSaved(filename);
                } catch (java.io.IOException exception) {
                    broadcastError = true;
                    exception.printStackTrace();
                }
            }
        }
        if (broadcastError) {
            // The status must be set before broadcastError, which copies the status field into the
            // intent.
            setStatus(ManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates our PlaylistManager's current {@code status}.
     */
    private void setStatus(ManagerStatus status) {
        // The field feeds broadcasts and the preference feeds the static readers; both are updated
        // together so they agree.
        this.status = status;
        putStatus(PREF_KEY_STATUS, status);
    }

    /**
     * Broadcasts that the current Playlist has been successfully saved.
     */
    private void broadcastSaved(final String filename) {
        final Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        broadcastManager.sendBroadcast(saved);
    }

    /**
     * Stores the PlaylistManager's {@code status} under {@code key}
     * in the app's shared preferences, where readStatus() finds it.
     */
    private void putStatus(final String key, ManagerStatus status) {
        final SharedPreferences preferences =
          getSharedPreferences(STATE_STORE_KEY, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum name so readStatus can turn it back with valueOf.
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the following broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error that occurred when loading, expanding or
     * saving a Playlist. Provide one of the {@code filename} or
     * {@code playlistId} (or both) so that the intent receiver can filter
     * playlists as needed.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status field, so callers set the error status before calling.
        error.putExtra(EXTRA_STATUS, status.name());
        // A null filename or id is simply left out of the intent.
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Sets the {@code playlist} (usually a template Playlist).
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Sends no broadcast; it only replaces the playlist that the next expand or save will use.
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once per service instance and reused for every broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);}

    @Override
    public void onDestroy() {
        // a save in progress is left to finish
        if (status != ManagerStatus.SAVING) {
            // Setting the state to CANCELLED is how the file object is told to stop; load handling
            // later sees it through isCancelled.
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whenever it is pending or running, whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * Called for each intent placed in the queue via startService().
     * Only one intent will execute at a time, and only after any
     * previous intents placed in the queue have been fully handled. This
     * method should fully process the request and return, allowing the
     * queue to be serviced.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoading reports true for the whole load.
                setStatus(ManagerStatus.LOADING);
                final String filename =
                  intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra applies the one-day default; createLoadIntent always sends 0.
                final long maxAge = intent.getLongExtra(
                  EXTRA_MAX_AGE_MILLISECS, DEFAULT_PREF_MAX_AGE_MILLISECS);
                // An empty or absent filename gives ERROR_LOADING; a null name is omitted from the
                // error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(ManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Because the expander field keeps the last expansion's object, a cancelled
                    // earlier expansion also makes this load report CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                      && (expander == null || !expander.isCancelled())) {
                        // The status sent here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
                        // open failed without throwing.
                        if (playlist == null) {
                            final Intent notLoaded = new Intent();
                            notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoaded.putExtra(EXTRA_STATUS, status.name());
                            notLoaded.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoaded);
                        }
                        else {
                            if (playlist != null) {
                                final Intent loaded = new Intent();
                                loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before the broadcast so a receiver calling
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                loaded.putExtra(EXTRA_FILENAME, filename);
                                loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                broadcastManager.sendBroadcast(loaded);
                            }
                        }
                    }
                    else {
                        // Even a playlist that was read is discarded here and currentPlaylist is
                        // left unchanged.
                        setStatus(ManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist turns a null playlist into
                // ERROR_SAVING.
                setStatus(ManagerStatus.SAVING);
                final String filename =
                  intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if(ACTION_EXPAND.equals(action)) {
                setStatus(ManagerStatus.EXPANDING);
                // Copied to a local so a later change to currentPlaylist does not affect this
                // expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(ManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.playlistId;
                // Missing extras default to 0.
                final int filesResourceId =
                  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId =
                  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descResourceId =
                  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeResourceId =
                  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a filename of "" gives false even when the extra is true; a null
                // filename keeps the extra's value, and savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpansion =
                  "".equals(filename)
                  ? false
                  : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
                // A cancel that arrived earlier stops the request here, before any resources are
                // read.
                if (cancelled) {
                    setStatus(ManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.playlistId);
                    return;
                }
                else {
                    if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a cancel can reach it; only id and name go to
                            // the constructor, other metadata is copied below.
                            expander = new Playlist.PlaylistExpander(playlist.playlistId,
                              playlist.playlistName);
                            if (expander != null) {
                                final String[] files =
                                  resources.getStringArray(filesResourceId);
                                final String[] titles =
                                  resources.getStringArray(titlesResourceId);
                                final String[] descriptions =
                                  resources.getStringArray(descResourceId);
                                final String[] trackTypes =
                                  resources.getStringArray(trackTypeResourceId);
                                // Template metadata is copied before expand and build run, so the
                                // built playlist can carry it.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.artwork = playlist.artwork;
                                expanded =
                                  expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // A cancel during expansion wins: any built playlist is discarded and reported as
                // CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(ManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    if (expanded != null) {
                        // AudioService is told first, then currentPlaylist is replaced before the
                        // broadcast so receivers can fetch the result.
                        setStatus(ManagerStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent done = new Intent();
                            done.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            done.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            done.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
                            broadcastManager.sendBroadcast(done);
                        }
                        // Runs after the expanded broadcast; savePlaylist moves the status to
                        // SAVING and then SAVED or ERROR_SAVING, with its own broadcast.
                        if (saveAfterExpansion) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        // A null build result is reported as ERROR_EXPANDING with the template's
                        // id.
                        setStatus(ManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before IntentService queues the intent, so a
        // cancel acts at once instead of waiting behind the running request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the system to stop the service, which leads to onDestroy.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, so it also reaches onHandleIntent,
        // where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
