/*
 * Runs playlist work on a background queue: it loads a playlist from an internal file, expands the
 * current playlist from string-array resources, and saves a playlist to a file. Each step writes a
 * ManagerStatus to both a volatile field and shared preferences, so the static query methods can
 * report progress to other components without binding to the service. Results go out as local
 * broadcasts, and AudioService is told directly about loaded or expanded playlists. The static
 * currentPlaylist is the playlist that expand and save work on. A successful load or expand
 * replaces it. A cancel intent is acted on in onStartCommand, on the calling thread, while queued
 * work is still running.
 */
package com.miritix.charlottedipanda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Each intent is handled in turn by onHandleIntent, so load, expand and save never overlap within
 * one instance.
 */
public class Audio550174_PlaylistManager extends IntentService {
	
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and
	 * broadcastPlaylistNotLoaded read it to fill EXTRA_STATUS.
	 */
	private volatile ManagerStatus status = ManagerStatus.UNKNOWN;
	
	private static final String PREF_FILE_ID =
			"com.miritix.charlottedipanda.Audio550174.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives any one service instance; it is written by setCurrentPlaylist,
	 * broadcastPlaylistLoaded and broadcastPlaylistExpanded.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These three are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing here sets it back to false, so after a cancel every later load or expand on this
     * instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    
    /**
     * Assigned in onCreate; every broadcast method depends on it being set first.
     */
    private LocalBroadcastManager broadcastManager;


	public Audio550174_PlaylistManager() {
		super("Audio550174_PlaylistManager");
	}
	

	
	
    /**
     * Built through a method call rather than a field, so its value does not depend on where it
     * sits among the static initializers.
     */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    private static final String EXTRA_FILENAME =
            "com.miritix.charlottedipanda.PlaylistManager.extra.FILENAME";
    
    private static final String EXTRA_MAX_AGE_MILLISECONDS =
            "com.miritix.charlottedipanda.PlaylistManager.extra.MAX_AGE_MILLISECS";    
    
    
    /**
     * Sets a max age of 0, so loadPlaylist skips the age check and reads the file however old it
     * is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context,
        		Audio550174_PlaylistManager.class);

        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);

        return serviceIntent;
    }	

    
    
    /**
     * Returns null unless the file was read. The status it leaves is STALE, NOT_FOUND or
     * ERROR_LOADING, or LOADING unchanged when open reports a cancel or failure. On success,
     * AudioService is told before the caller broadcasts and before currentPlaylist is replaced.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist loadedPlaylist = null;

        fileLoader = new Playlist.PlaylistFile();

        if (fileLoader != null) {
            try {
                // The time is taken before open, so the time spent opening the file is not counted
                // in the age.
                long now = System.currentTimeMillis();
                fileLoader.open(this, filename);

                // Returns without touching the status, so onHandleIntent decides from
                // fileLoader.isCancelled() whether this counts as a cancel or a plain not-loaded.
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                    return loadedPlaylist;
                }

                // Worked example: with maxAge 86,400,000 and a file 90,000,000 ms old, the next
                // check sets STALE and nothing is read. A timestamp in the future gives a negative
                // age and is also treated as stale.
                long age = now - fileLoader.fileTimestamp;

                // if maxAge is specified, return null if the playlist loaded
                // from the internal file is "too old"; if maxAge is zero,
                // simply open the playlist from the file, no matter how old it
                // is
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(ManagerStatus.STALE);
                }
                else {
                    loadedPlaylist = fileLoader.read(this);
                    setStatus(ManagerStatus.FRESH);
                    
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            }
            catch (java.io.FileNotFoundException fnfe) {
                setStatus(ManagerStatus.NOT_FOUND);
            }
            catch (java.io.IOException ioe) {
                ioe.printStackTrace();
                setStatus(ManagerStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }	
	
	
	

    /**
     * Static so any component can check progress. An absent key yields UNKNOWN. A stored string
     * that is not an enum name makes valueOf throw IllegalArgumentException.
     */
    static ManagerStatus readStatus(ContextWrapper context) {
        ManagerStatus status = ManagerStatus.UNKNOWN;
        SharedPreferences prefs = null;

        prefs = context.getSharedPreferences(PREF_FILE_ID,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                status = ManagerStatus.valueOf(prefs.getString(
                        PREF_KEY_STATUS, ManagerStatus.UNKNOWN.name()));
            }
        }

        return status;
    }
    
    
    
    /**
     * Shared prefix for every action and broadcast name of this service.
     */
    public static String getActionPrefix() {
        return "com.miritix.charlottedipanda.Audio550174.PlaylistManager.";
    }   
    
    
    
    
    /**
     * Sets the playlist that a later ACTION_EXPAND or ACTION_SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }	
    
    
	/**
	 * A null playlist, or a null or empty filename, skips writing and goes straight to
	 * ERROR_SAVING with an error broadcast. A successful write returns early, so only the failure
	 * paths reach the error lines.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !filename.equals("")) {
            setStatus(ManagerStatus.SAVING);
            fileLoader = new Playlist.PlaylistFile(playlist);

            if (fileLoader != null) {
                try {
                    fileLoader.write(this, filename);
                    setStatus(ManagerStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch (java.io.IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(ManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
	
	
	
	
    /**
     * The persisted copy is what readStatus and the isXxx helpers see, so every status change goes
     * through here.
     */
    private void setStatus(ManagerStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_KEY_STATUS, newStatus);
    }	
    
	
	
	
	
    private static final String BROADCAST_PREFIX =
            getActionPrefix() + "broadcast.";	
    
    /**
     * Sent for every failure and cancel. Receivers tell them apart by EXTRA_STATUS.
     */
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
	
    
    private void broadcastPlaylistSaved(String filename) {
       Intent broadcast = new Intent();
       broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
       broadcast.addCategory(Intent.CATEGORY_DEFAULT);
       broadcast.putExtra(EXTRA_FILENAME, filename);
	   broadcastManager.sendBroadcast(broadcast);
    }
	
	
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";	
    
 
    /**
     * commit() writes synchronously, so the new status is on disk before the service moves to its
     * next step.
     */
    private void saveStatus(String key, ManagerStatus newStatus) {
        SharedPreferences prefs = null;

        prefs = getSharedPreferences(PREF_FILE_ID, Context.MODE_PRIVATE);

        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }	
    
    
    
    
    /**
     * Reads the status field, so callers must call setStatus before this. A filename or playlist
     * id is added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(
				EXTRA_STATUS, status.name());
		
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
    }
    
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }	    
    
    
    /**
     * These helpers read the persisted status, not the live field. They report the last recorded
     * step, even after this service instance has gone.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == ManagerStatus.EXPANDING;
    }
	
	
    static boolean isSavingOrExpanding(ContextWrapper context) {
        ManagerStatus status = readStatus(context);
        return (status == ManagerStatus.SAVING
                || status == ManagerStatus.EXPANDING);
    }	
    
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        ManagerStatus status = readStatus(context);
        return (status == ManagerStatus.LOADING
                || status == ManagerStatus.EXPANDING);
    }	

	
	
    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before any intent is handled, since every broadcast goes through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }	    
    
	
	
	
    /**
     * While SAVING, the file loader is not marked cancelled, so a write in progress is not
     * flagged. Any running or pending expansion is still cancelled.
     */
    @Override
    public void onDestroy() {
        /* cancel the loader, unless a save is in progress */
        if (status != ManagerStatus.SAVING) {
            if (fileLoader != null && (fileLoader.isLoading() || fileLoader.isSaving())) {
            	fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }

        /* if building in progress, stop it */
        if (expander != null && (expander.isRunning() || expander.isPending())) {
        	expander.cancel();
        }

        super.onDestroy();
    }	
    
    
    
    /**
     * Runs on the worker thread, one intent at a time. Each branch sets a starting status, does
     * its work, then sets a final status and broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(ManagerStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // With the extra absent, the default is 86,400,000 ms, a one-day limit.
                // createLoadIntent always supplies 0 instead.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

                Playlist loadedPlaylist = null;

                if (filename == null || filename.equals("")) {
                    setStatus(ManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    loadedPlaylist = loadPlaylist(filename, maxAge);

                    // A cancel takes priority over a result. If a playlist was read, AudioService
                    // has already been told, but no loaded broadcast is sent and currentPlaylist
                    // is left as it was.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(ManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null) {
                        broadcastPlaylistLoaded(loadedPlaylist, filename);
                    }
                    else {
                        // The broadcast carries whichever status loadPlaylist left, so receivers
                        // can tell stale from missing from unreadable.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(ManagerStatus.EXPANDING);

                // Expansion needs a current playlist; without one it ends in ERROR_EXPANDING with
                // a null playlist id.
                Playlist current = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;

                if (current != null) {
                    playlistId = current.playlistId;
                    // An absent resource-id extra gives 0, which is not a valid resource id for
                    // getStringArray.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(
                            EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so save can be true, and
                    // savePlaylist then turns the null into ERROR_SAVING.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a cancel that arrived while this
                    // intent was queued stops it early.
                    if (cancelled) {
                        setStatus(ManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.playlistId);
                        return;
                    }
                    else {
                        if (current != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                expander =
                                        new Playlist.PlaylistExpander(
                                        current.playlistId,
                                        current.playlistName);

                                if (expander != null) {
                                    final String[] fileArray =
                                            resources.getStringArray(filesResId);
                                    final String[] titleArray =
                                            resources.getStringArray(titlesResId);
                                    final String[] descriptionArray =
                                            resources.getStringArray(
                                            descriptionsResId);
                                    final String[] typeArray =
                                            resources.getStringArray(typesResId);
                                    // The expander starts from the current playlist's id and name;
                                    // these lines copy over the remaining metadata.
                                    expander.description =
                                            current.description;
                                    expander.author =
                                            current.author;
                                    expander.category =
                                            current.category;
                                    expander.artwork =
                                            current.artwork;

                                    // Arrays are passed as files, titles, descriptions, types,
                                    // matching the order of the resource-id extras.
                                    expandedPlaylist = expander
                                            .expand(fileArray, titleArray,
                                            descriptionArray, typeArray)
                                            .build();
                                }
                            }
                        }
                    }

                    // A cancel observed on the expander wins over any built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(ManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // Order matters here. AudioService hears of the expanded playlist first.
                        // The broadcast then makes it the current playlist. Only then is it saved,
                        // which moves the status on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(ManagerStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(
                                expandedPlaylist);

                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(ManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(ManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null current playlist ends in
                // ERROR_SAVING.
                setStatus(ManagerStatus.SAVING);

                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }
    
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued. A cancel therefore
     * reaches work in progress at once, rather than waiting behind earlier intents. The loader's
     * state is set directly, and the expander is told through cancel().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*
         * IntentService handles its intents one after another, so a
         * cancellation is acted on here, as soon as it arrives: the loader
         * and the builder are told to stop what they're doing
         */
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (fileLoader != null) {
            	fileLoader.state =
                        Playlist.PlaylistFile.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // delegate to the superclass implementation of onStartCommand
        return super.onStartCommand(intent, flags, startId);
    }    
    
    
    private static final int DEFAULT_MAX_PLAYLIST_AGE_DAYS = 1;
    /**
     * 1 × 24 × 60 × 60 × 1000 = 86,400,000, computed in int arithmetic. Beyond 24 days the product
     * would exceed Integer.MAX_VALUE; 25 days gives 2,160,000,000.
     */
    private static final int DEFAULT_MAX_PLAYLIST_AGE_MILLISECS =
            DEFAULT_MAX_PLAYLIST_AGE_DAYS * 24 * 60 * 60 * 1000;
    
    
    // the loaded playlist also becomes the current one
    private void broadcastPlaylistLoaded(Playlist newCurrentPlaylist,
            String filename) {
        // Dereferences newCurrentPlaylist for its id, so it is only called with a non-null
        // playlist.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = newCurrentPlaylist;
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, newCurrentPlaylist.playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries the status so receivers learn why nothing was loaded.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    // the expanded playlist also becomes the current one
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        // Only the playlist id is sent; receivers fetch the playlist itself through
        // getCurrentPlaylist.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = expandedPlaylist;
        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }	
    
    
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    
    
    /**
     * Only onStartCommand acts on this action; in onHandleIntent it falls into an empty branch.
     */
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";	
    
    
    
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";

    /**
     * These extras hold resource ids of string arrays that ACTION_EXPAND reads through
     * getResources().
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
     * Has effect only when EXTRA_FILENAME is not an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
            "com.miritix.charlottedipanda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";    
    
    
    
    
    
    private static final String EXTRA_PLAYLIST_ID = 
            "com.miritix.charlottedipanda.PlaylistManager.extra.PLAYLIST_ID";    
    
    
    /**
     * Holds a ManagerStatus name on error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = 
            "com.miritix.charlottedipanda.PlaylistManager.extra.STATUS";     

	
    /**
     * Saves whatever getCurrentPlaylist returns at the time the intent is handled.
     */
    private static final String ACTION_SAVE = 
            getActionPrefix() + "action.SAVE";      
    
}
