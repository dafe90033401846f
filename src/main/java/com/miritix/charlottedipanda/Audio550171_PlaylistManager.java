package com.miritix.charlottedipanda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent runs intents one at a time on a worker thread while
 * onStartCommand runs on the main thread. The volatile fields carry state between the two.
 * Progress is reported both as a persisted status and as local broadcasts.
 */
public class Audio550171_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.miritix.charlottedipanda.Audio550171.PlaylistManager.";
	private static final String ACTION_LOAD = (new StringBuilder(ACTION_PREFIX)).append("action.LOAD").toString();
	private static final String ACTION_EXPAND = (new StringBuilder(ACTION_PREFIX)).append("action.EXPAND").toString();
	private static final String ACTION_SAVE = (new StringBuilder(ACTION_PREFIX)).append("action.SAVE").toString();
	private static final String ACTION_CANCEL = (new StringBuilder(ACTION_PREFIX)).append("action.CANCEL").toString();
	private static final String BROADCAST_PLAYLIST_LOADED = (new StringBuilder(ACTION_PREFIX))
			.append("broadcast.PLAYLIST_LOADED").toString();
	private static final String BROADCAST_PLAYLIST_EXPANDED = (new StringBuilder(ACTION_PREFIX))
			.append("broadcast.PLAYLIST_EXPANDED").toString();
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = (new StringBuilder(ACTION_PREFIX))
			.append("broadcast.PLAYLIST_NOT_LOADED").toString();
	private static final String BROADCAST_PLAYLIST_SAVED = (new StringBuilder(ACTION_PREFIX))
			.append("broadcast.PLAYLIST_SAVED").toString();
	private static final String BROADCAST_ERROR = (new StringBuilder(ACTION_PREFIX)).append("broadcast.ERROR")
			.toString();
	/**
	 * This prefix lacks the "Audio550171." segment of ACTION_PREFIX. Senders and receivers must
	 * use these exact keys.
	 */
	public static final String EXTRA_PREFIX = "com.miritix.charlottedipanda.PlaylistManager.";
	private static final String EXTRA_MAX_AGE_MILLISECS = (new StringBuilder(EXTRA_PREFIX))
			.append("extra.MAX_AGE_MILLISECS").toString();
	private static final String EXTRA_PLAYLIST_ID = (new StringBuilder(EXTRA_PREFIX)).append("extra.PLAYLIST_ID")
			.toString();
	private static final String EXTRA_FILENAME = (new StringBuilder(EXTRA_PREFIX)).append("extra.FILENAME")
			.toString();
	private static final String EXTRA_STATUS = (new StringBuilder(EXTRA_PREFIX)).append("extra.STATUS").toString();
	private static final String EXTRA_FILES_RES_ID = (new StringBuilder(EXTRA_PREFIX)).append("extra.FILES_RES_ID")
			.toString();
	private static final String EXTRA_TITLES_RES_ID = (new StringBuilder(EXTRA_PREFIX)).append("extra.TITLES_RES_ID")
			.toString();
	private static final String EXTRA_DESCRIPTIONS_RES_ID = (new StringBuilder(EXTRA_PREFIX)).append(
			"extra.DESCRIPTIONS_RES_ID").toString();
	private static final String EXTRA_TRACK_TYPES_RES_ID = (new StringBuilder(EXTRA_PREFIX)).append(
			"extra.TRACK_TYPES_RES_ID").toString();
	private static final String EXTRA_SAVE_AFTER_EXPANDING = (new StringBuilder(EXTRA_PREFIX))
			.append("extra.SAVE_AFTER_EXPANDING").toString();
	/**
	 * 0x5265c00 is 86,400,000 ms, which is 24 hours. It is used only when a load intent lacks the
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 0x5265c00L;

	private static final String PREFERENCES_NAME = "com.miritix.charlottedipanda.Audio550171.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * Static, so it is shared across service instances and readable through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile ManagerStatus status;
	/**
	 * Once set, this stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * A max age of 0 turns off the staleness check, so the file is read however old it is.
	 */
	static Intent createLoadIntent(Context context, String s) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio550171_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, s);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String s, long l) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			ManagerStatus playliststatus;
			try {
				long l1 = System.currentTimeMillis();
				playlistLoader.open(this, s);
				// If the loader was cancelled or failed during open, this returns null and
				// leaves the status unchanged.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: now 10,000 and fileTimestamp 4,000 give an age of 6,000. With a max
					// age of 5,000 the status becomes STALE and null is returned unread. A
					// negative age, from a timestamp in the future, is also stale.
					long l2 = l1 - playlistLoader.fileTimestamp;
					if (l > 0L && (l2 < 0L || l2 > l)) {
						setStatus(ManagerStatus.STALE);
					} else {
						playlist = playlistLoader.read(this);
						setStatus(ManagerStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException filenotfoundexception) {
				playliststatus = ManagerStatus.NOT_FOUND;
				setStatus(playliststatus);
			} catch (IOException ioexception) {
				ioexception.printStackTrace();
				playliststatus = ManagerStatus.ERROR_LOADING;
				setStatus(playliststatus);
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
	static ManagerStatus loadStatus(ContextWrapper contextwrapper) {
		SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences(PREFERENCES_NAME, 0);
		if (sharedpreferences != null && sharedpreferences.contains(PREFS_STATUS))
			return ManagerStatus.valueOf(sharedpreferences.getString(PREFS_STATUS, ManagerStatus.UNKNOWN.name()));
		return ManagerStatus.UNKNOWN;
	}

	/**
	 * This must return the same text as ACTION_PREFIX.
	 */
	public static String getActionPrefix() {
		return "com.miritix.charlottedipanda.Audio550171.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty filename skips writing and reports ERROR_SAVING, possibly with no filename
	 * in the broadcast.
	 */
	private void savePlaylist(Playlist playlist, String s) {
		if (playlist != null && s != null && !"".equals(s)) {
			setStatus(ManagerStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.write(this, s);
				setStatus(ManagerStatus.SAVED);
				broadcastPlaylistSaved(s);
				return;
			} catch (IOException ioexception) {
				ioexception.printStackTrace();
			}
		}
		setStatus(ManagerStatus.ERROR_SAVING);
		broadcastError(s, null);
	}

	/**
	 * The field and the preferences are always updated together. Broadcasts read the field, so
	 * status must be set before sending.
	 */
	private void setStatus(ManagerStatus playliststatus) {
		status = playliststatus;
		storeStatus(PREFS_STATUS, playliststatus);
	}

	private void broadcastPlaylistSaved(String s) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_FILENAME, s);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(String s, ManagerStatus playliststatus) {
		SharedPreferences sharedpreferences = getSharedPreferences(PREFERENCES_NAME, 0);
		if (sharedpreferences != null) {
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putString(s, playliststatus.name());
				// commit writes synchronously, so the status is stored before any following
				// broadcast reaches a receiver that calls loadStatus.
				editor.commit();
			}
		}
	}

	private void broadcastError(String s, String s1) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		// Sends the current status field, so callers set the status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (s != null)
			intent.putExtra(EXTRA_FILENAME, s);
		if (s1 != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, s1);
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextwrapper) {
		return loadStatus(contextwrapper) == ManagerStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextwrapper) {
		ManagerStatus playliststatus = loadStatus(contextwrapper);
		return playliststatus == ManagerStatus.LOADING || playliststatus == ManagerStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextwrapper) {
		ManagerStatus playliststatus = loadStatus(contextwrapper);
		return playliststatus == ManagerStatus.SAVING || playliststatus == ManagerStatus.EXPANDING;
	}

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
		// A write in progress under SAVING is left running rather than being cut off.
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
		String s = intent.getAction();
		// LOADING is set before the file is opened, so isLoadingOrExpanding is true during the
		// read.
		if (ACTION_LOAD.equals(s)) {
			setStatus(ManagerStatus.LOADING);
			String s1 = intent.getStringExtra(EXTRA_FILENAME);
			long l = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (s1 != null && !"".equals(s1)) {
				Playlist playlist = loadPlaylist(s1, l);
				// Cancellation from any source reports CANCELLED_LOADING, even when a playlist was
				// read.
				if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
						&& (playlistExpander == null || !playlistExpander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory("android.intent.category.DEFAULT");
							// currentPlaylist is set before the broadcast so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							intent2.putExtra(EXTRA_FILENAME, s1);
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							localBroadcastManager.sendBroadcast(intent2);
						}
						return;
					}
					Intent intent1 = new Intent();
					intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent1.addCategory("android.intent.category.DEFAULT");
					// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					intent1.putExtra(EXTRA_STATUS, status.name());
					intent1.putExtra(EXTRA_FILENAME, s1);
					localBroadcastManager.sendBroadcast(intent1);
					return;
				}
				setStatus(ManagerStatus.CANCELLED_LOADING);
				broadcastError(s1, null);
				return;
			}
			// Reached for a missing or empty filename.
			setStatus(ManagerStatus.ERROR_LOADING);
			broadcastError(s1, null);
			return;
		}
		if (ACTION_EXPAND.equals(s)) {
			setStatus(ManagerStatus.EXPANDING);
			Playlist playlist1 = currentPlaylist;
			if (playlist1 != null) {
				String playlistId = playlist1.playlistId;
				boolean flag = false;
				// All four resource ids default to 0 when absent, and all four arrays are read
				// together.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String s2 = intent.getStringExtra(EXTRA_FILENAME);
				// "".equals(null) is false, so a null filename with saving requested still sets
				// the flag, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(s2) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					flag = true;
				}
				Playlist playlist2;
				if (cancelled) {
					setStatus(ManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist1.playlistId);
					playlist2 = null;
					return;
				} else if (playlist1 != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlist1.playlistId, playlist1.playlistName);
						if (playlistExpander != null) {
							String[] as = resources.getStringArray(filesResId);
							String[] as1 = resources.getStringArray(titlesResId);
							String[] as2 = resources.getStringArray(descriptionsResId);
							String[] as3 = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander expander = playlistExpander;
							expander.description = playlist1.description;
							expander.author = playlist1.author;
							expander.category = playlist1.category;
							expander.artwork = playlist1.artwork;
							playlist2 = expander.expand(as, as1, as2, as3).build();
						} else {
							playlist2 = null;
						}
					} else {
						playlist2 = null;
					}
				} else {
					playlist2 = null;
				}
				// Cancellation during expansion wins over a built result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(ManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist2 != null) {
					setStatus(ManagerStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist2);
					if (playlist2 != null) {
						Intent intent3 = new Intent();
						intent3.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intent3.addCategory("android.intent.category.DEFAULT");
						// The expanded playlist replaces the current one before the broadcast.
						currentPlaylist = playlist2;
						intent3.putExtra(EXTRA_PLAYLIST_ID, playlist2.playlistId);
						localBroadcastManager.sendBroadcast(intent3);
					}
					// Saving runs on the same worker thread right after the broadcast: EXPANDED,
					// then SAVING, then SAVED or ERROR_SAVING.
					if (flag) {
						savePlaylist(playlist2, s2);
						return;
					}
				} else {
					setStatus(ManagerStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			// Reached when there is no current playlist to expand.
			setStatus(ManagerStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		if (ACTION_SAVE.equals(s)) {
			setStatus(ManagerStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		// By this point onStartCommand has already acted on this intent.
		if (ACTION_CANCEL.equals(s)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int i, int j) {
		if (intent != null) {
			String s = intent.getAction();
			if (ACTION_CANCEL.equals(s)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, i, j);
	}

}
