/*
 * Loads, expands and saves a playlist on a background worker, one queued intent at a time, and
 * reports each outcome through local broadcasts. Each step records a ManagerStatus both in a field
 * and in shared preferences, so the static helpers can answer "loading?" or "expanding?" without a
 * service instance. The loaded or expanded playlist goes into the static currentPlaylist, which
 * later expand and save intents read, so a load (or setCurrentPlaylist) must come before either.
 * Cancel intents are intercepted in onStartCommand, on the main thread, and set flags that the
 * worker checks between steps.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio550171_PlaylistManager extends IntentService {

	/**
	 * Actions use this prefix, which getActionPrefix repeats as a literal; extras use the
	 * different EXTRA_PREFIX below, so the two must not be mixed up.
	 */
	private static final String ACTION_PREFIX = "com.miritix.charlottedipanda.Audio550171.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_PREFIX = "com.miritix.charlottedipanda.PlaylistManager.";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * One day. It is used only when a load intent lacks the max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	private static final String PREFERENCES_NAME = "com.miritix.charlottedipanda.Audio550171.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * Static, so it outlives the service instance and is shared by the load, expand and save paths
	 * and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
	 */
	private volatile ManagerStatus status;
	/**
	 * Set by a cancel intent and never reset, so every later intent handled by the same instance
	 * sees it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds the reader during a load and the writer during a save, so onDestroy and a cancel can
	 * reach whichever is active.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is read.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio550171_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, finds the file stale or missing, or hits an
	 * I/O error; the status it sets tells these cases apart for the caller's broadcast.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is taken before open, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, fileName);
				// If the loader was cancelled or failed during open, this returns null and
				// leaves the status unchanged.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: now 10,000 and fileTimestamp 4,000 give an age of 6,000. With a max
					// age of 5,000 the status becomes STALE and null is returned unread. A
					// negative age, from a timestamp in the future, is also stale.
					long age = now - playlistLoader.fileTimestamp;
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(ManagerStatus.STALE);
					} else {
						// The status becomes FRESH and the audio service is told only after read
						// succeeds; if read throws, the IOException branch below sets
						// ERROR_LOADING instead.
						playlist = playlistLoader.read(this);
						setStatus(ManagerStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(ManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ManagerStatus.ERROR_LOADING);
				return playlist;
			}
			return playlist;
		}
		return playlist;
	}

	/**
	 * Status is read from preferences so other components see it without this instance. valueOf
	 * throws IllegalArgumentException for an unknown name, so renaming ManagerStatus constants
	 * breaks stored values.
	 */
	static ManagerStatus loadStatus(ContextWrapper context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
			return ManagerStatus.valueOf(prefs.getString(PREFS_STATUS, ManagerStatus.UNKNOWN.name()));
		return ManagerStatus.UNKNOWN;
	}

	public static String getActionPrefix() {
		return "com.miritix.charlottedipanda.Audio550171.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name skips the write and falls through to
	 * ERROR_SAVING, as does a failed write.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(ManagerStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.write(this, fileName);
				setStatus(ManagerStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(ManagerStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Every status change goes through here so the field and the stored value stay equal;
	 * broadcastError reads the field, so this must run before it.
	 */
	private void setStatus(ManagerStatus status) {
		this.status = status;
		storeStatus(PREFS_STATUS, status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(String key, ManagerStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes before returning, so a static loadStatus call made right after
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		// The broadcast carries whatever status was set last, which is why each caller sets the
		// error status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return loadStatus(context) == ManagerStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		ManagerStatus status = loadStatus(context);
		return status == ManagerStatus.LOADING || status == ManagerStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		ManagerStatus status = loadStatus(context);
		return status == ManagerStatus.SAVING || status == ManagerStatus.EXPANDING;
	}

	/**
	 * The name given to super labels the worker thread; the UNKNOWN status here lives only in
	 * memory until the first setStatus.
	 */
	public Audio550171_PlaylistManager() {
		super("Audio550171_PlaylistManager");
		status = ManagerStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a write in progress is not
		// marked cancelled when the service is destroyed.
		if (status != ManagerStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isSaving() || playlistLoader.isLoading()))
			playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(ManagerStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// The default day applies only when the extra is absent; createLoadIntent always
			// supplies 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (fileName != null && !"".equals(fileName)) {
				Playlist playlist = loadPlaylist(fileName, maxAge);
				// Cancellation is checked after the load, so even a successfully read playlist is
				// discarded and reported as CANCELLED_LOADING once any cancel flag is set.
				if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
						&& (playlistExpander == null || !playlistExpander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent loadedBroadcast = new Intent();
							loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedBroadcast.addCategory("android.intent.category.DEFAULT");
							// The current playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							loadedBroadcast.putExtra(EXTRA_FILENAME, fileName);
							loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							localBroadcastManager.sendBroadcast(loadedBroadcast);
						}
						return;
					}
					// Reached with a status of STALE, NOT_FOUND or ERROR_LOADING from
					// loadPlaylist, or still LOADING when the loader reported failure during open.
					Intent notLoadedBroadcast = new Intent();
					notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedBroadcast.addCategory("android.intent.category.DEFAULT");
					notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
					notLoadedBroadcast.putExtra(EXTRA_FILENAME, fileName);
					localBroadcastManager.sendBroadcast(notLoadedBroadcast);
					return;
				}
				setStatus(ManagerStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			setStatus(ManagerStatus.ERROR_LOADING);
			broadcastError(fileName, null);
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(ManagerStatus.EXPANDING);
			Playlist current = currentPlaylist;
			if (current != null) {
				String playlistId = current.playlistId;
				boolean saveAfterExpanding = false;
				// All four array ids are needed; a missing extra defaults to 0, which is not a
				// valid resource id for getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test because "".equals(null) is false; savePlaylist
				// then rejects the null name with ERROR_SAVING.
				if (!"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					saveAfterExpanding = true;
				}
				Playlist expanded;
				// A cancel that arrived before this intent stops the work before any resources are
				// read.
				if (cancelled) {
					setStatus(ManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.playlistId);
					expanded = null;
					return;
				} else if (current != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Only the id and name go to the constructor; the remaining metadata is
						// copied field by field from the current playlist.
						playlistExpander = new Playlist.PlaylistExpander(current.playlistId, current.playlistName);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander expander = playlistExpander;
							expander.description = current.description;
							expander.author = current.author;
							expander.category = current.category;
							expander.artwork = current.artwork;
							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						} else {
							expanded = null;
						}
					} else {
						expanded = null;
					}
				} else {
					expanded = null;
				}
				// A cancel during expand wins over any result, and the expanded playlist is
				// dropped.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(ManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expanded != null) {
					// The audio service learns of the expansion before the current playlist is
					// replaced and the broadcast sent.
					setStatus(ManagerStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent expandedBroadcast = new Intent();
						expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedBroadcast.addCategory("android.intent.category.DEFAULT");
						// The expanded playlist replaces the current one before the broadcast.
						currentPlaylist = expanded;
						expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
						localBroadcastManager.sendBroadcast(expandedBroadcast);
					}
					// The save reuses this worker call, so its SAVED or ERROR_SAVING status
					// overwrites EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(expanded, saveFileName);
						return;
					}
				} else {
					setStatus(ManagerStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			// Reached when no playlist has been loaded or set, so the error carries neither file
			// name nor playlist id.
			setStatus(ManagerStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			setStatus(ManagerStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		// By the time a cancel intent gets here, onStartCommand has already applied it, so nothing
		// is left to do.
		if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued here and later reaches onHandleIntent, which ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
