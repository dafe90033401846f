package com.miritix.charlottedipanda;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio550171 extends AndromoActivity implements View.OnClickListener, TrackAdapter.OnTrackClickListener, TrackAdapter.OnTrackContextMenuListener {

	/**
	 * Shared by every instance of this screen. isParentReachable asks it with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * A background pass that brings cache entries in line with the current network, the presence
	 * of cached files and what the audio service is playing. doInBackground returns a Boolean that
	 * says whether any entry changed, and onPostExecute redraws the list only in that case. A new
	 * task is created on each cache-service connection and cancelled in onStop.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * The screen whose playlist, services and list the pass reads. It must be assigned before
		 * execute(), as cacheConnection does, because doInBackground uses it without a null check.
		 */
		Audio550171 act;

		/**
		 * Makes one pass over the playlist with one of two loops. When the audio service is bound,
		 * it also clears stale PLAYING or STREAMING marks and writes the live state of the current
		 * track. Without the service, only the complete and downloaded checks run. Any change sets
		 * needUpdate, which becomes the result.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needUpdate = false;
			// Without both a playlist and a cache service, nothing is checked and the result is
			// false, so no redraw follows.
			if (act.playlist != null && act.cacheService != null) {
				// Network state is read once, so every item in this pass is judged against the
				// same snapshot, even if the connection changes partway through.
				boolean isWifi = NetworkChecker.isWifi();
				boolean isConnected = NetworkChecker.isConnected();
				if (act.audioService != null) {
					final boolean isCurrentPlaylist = act.playlist.isSameAs(act.audioService.getPlaylist());
					final AudioItem currentItem;
					// When the service plays some other list, an empty item stands in for the
					// current one. isSameAs() then never sees null, and no row of this list counts
					// as the current track.
					if (isCurrentPlaylist)
						currentItem = act.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					// The size is read once. A list that shrinks during the pass gives null items
					// past its end, and the null check below skips them.
					final int count = act.playlist.size();
					for (int j = 0; j < count; j++) {
						// Cancellation is checked before each item, so onStop's cancel(true) ends
						// the pass at the next track instead of finishing the whole list.
						if (! isCancelled()) {
							AudioItem item = act.playlist.getItem(j);
							if (item != null) {
								String trackUrl = item.uri;
								boolean isCurrentTrack = item.isSameAs(currentItem);
								// Tracks without a cache entry skip the download checks but still
								// reach the current-track step below.
								if (act.cacheService.hasItem(trackUrl)) {
									CacheItem cacheItem = act.cacheService.getItem(trackUrl);
									// Is this track cached?
									if (cacheItem.complete) {
										// Unload it unless on Wi-Fi with the cached file present.
										if ((! isWifi) || act.cacheService == null
												|| cacheItem.fileName == null || cacheItem.fileName.length() <= 0
												|| ! new File(act.cacheService.getItemPath(cacheItem.fileName)).exists()) {
											// Example: a complete track while on mobile data loses
											// its complete flag, and the row is redrawn. On Wi-Fi
											// with the file still present, it stays complete.
											act.cacheService.setItemComplete(trackUrl, false);
											needUpdate = true;
										}
									} else {
										// If it's downloaded but not loaded, load on WiFi if possible.
										if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
											// A DOWNLOADED track that is not complete becomes
											// complete on Wi-Fi when its file exists. Otherwise it
											// falls back to NONE. Both paths count as a change.
											if (isWifi && act.cacheService != null
													&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
													&& new File(act.cacheService.getItemPath(cacheItem.fileName)).exists())
												act.cacheService.setItemComplete(trackUrl, true);
											else
												act.cacheService.setItemState(trackUrl, CacheItem.CacheState.NONE);
											needUpdate = true;
										}
									}
									CacheItem.CacheState itemState = cacheItem.state;
									// Queued downloads start only when a network connection exists.
									// Live streams and items that are not downloadable are never
									// fetched.
									if (isConnected && itemState == CacheItem.CacheState.QUEUED) {
										if (item.isDownloadable() && (! item.type.isLiveStream()))
											act.cacheService.downloadItem(item.uri);
									} else if (itemState == CacheItem.CacheState.PLAYING
											|| itemState == CacheItem.CacheState.STREAMING) {
										// When the service is on another list, isCurrentTrack does
										// not matter: every row of this list marked PLAYING or
										// STREAMING is reset to STOPPED.
										if ((! isCurrentPlaylist) || (! isCurrentTrack)) {
											// Fix UI items that are not actually playing.
											act.cacheService.setItemState(trackUrl, CacheItem.CacheState.STOPPED);
											needUpdate = true;
										}
									}
								}

								// Runs whether or not the cache had an entry for this track, so
								// the row the service is on always gets its playing, streaming or
								// paused state written.
								if (isCurrentPlaylist && isCurrentTrack) {
									// The currently playing item gets updated like this.
									CacheItem.CacheState state;
									if (act.audioService.isPlaying()) {
										if (act.audioService.isStreaming())
											state = CacheItem.CacheState.STREAMING;
										else
											state = CacheItem.CacheState.PLAYING;
									} else if (act.audioService.isPaused()) {
										state = CacheItem.CacheState.PAUSED;
									} else {
										// Neither playing nor paused, for example stopped or still
										// preparing: the cache state is left as it is and this
										// item does not request a redraw.
										continue;
									}
									act.cacheService.setItemState(trackUrl, state);
									needUpdate = true;
								}
							}
						} else {
							break;
						}
					}
				} else {
					// Without the audio service only the download state is checked.
					final int count = act.playlist.size();
					// The same complete and downloaded checks as above, without the playing-state
					// fixes, because there is no service to compare against.
					for (int j = 0; j < count; j++) {
						if (! isCancelled()) {
							AudioItem item = act.playlist.getItem(j);
							if (item != null) {
								String trackUrl = item.uri;
								if (act.cacheService.hasItem(trackUrl)) {
									CacheItem cacheItem = act.cacheService.getItem(trackUrl);
									// Is this track cached?
									if (cacheItem.complete) {
										// Unload it unless on Wi-Fi with the cached file present.
										if ((! isWifi) || act.cacheService == null
												|| cacheItem.fileName == null || cacheItem.fileName.length() <= 0
												|| ! new File(act.cacheService.getItemPath(cacheItem.fileName)).exists()) {
											act.cacheService.setItemComplete(trackUrl, false);
											needUpdate = true;
										}
									} else {
										// If it's downloaded but not loaded, load on WiFi if possible.
										if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
											if (isWifi && act.cacheService != null
													&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
													&& new File(act.cacheService.getItemPath(cacheItem.fileName)).exists())
												act.cacheService.setItemComplete(trackUrl, true);
											else
												act.cacheService.setItemState(trackUrl, CacheItem.CacheState.NONE);
											needUpdate = true;
										}
									}
								}
							}
						} else {
							break;
						}
					}
				}
			}
			// needUpdate is boxed to a Boolean here, and onPostExecute casts it back.
			return needUpdate;
		}

		/**
		 * A cancelled task gets this callback instead of onPostExecute, so a cancelled pass makes
		 * no UI change.
		 */
		@Override
		protected final void onCancelled() { }

		@Override
		protected final void onPostExecute(Object result) {
			Boolean redraw = (Boolean)result;
			// Redraws only for a pass that finished and changed something. The whole adapter is
			// refreshed, because the pass does not record which rows changed.
			if ((! isCancelled()) && redraw) {
				if (act.recyclerView != null) {
					RecyclerView.Adapter adapter = act.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Created each time the cache service connects, and cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The track info view, if we're currently showing it.
	 * 
	 * @see #onPrepareDialog(int, Dialog)
	 */
	private View trackInfoView;

	/**
	 * The current scroll position in the track info view.
	 */
	int trackInfoScrollY;

	/**
	 * True while the track info dialog is showing.
	 */
	boolean showingTrackInfo;

	/**
	 * The current track info title text.
	 * 
	 * @see #showTrackInfoDialog(AudioItem, TrackResult)
	 */
	String trackInfoTitle;

	/**
	 * The current track info album text.
	 * 
	 * @see #showTrackInfoDialog(AudioItem, TrackResult)
	 */
	String trackInfoAlbum;

	/**
	 * The current track info artist text.
	 * 
	 * @see #showTrackInfoDialog(AudioItem, TrackResult)
	 */
	String trackInfoArtist;

	/**
	 * The current track info year text.
	 * 
	 * @see #showTrackInfoDialog(AudioItem, TrackResult)
	 */
	String trackInfoYear;

	/**
	 * The current track info Shoutcast text.
	 * 
	 * @see #showTrackInfoDialog(AudioItem, TrackResult)
	 */
	String trackInfoShoutcast;

	/**
	 * The current track info description text.
	 * 
	 * @see #showTrackInfoDialog(AudioItem, TrackResult)
	 */
	String trackInfoDescription;

	/**
	 * The last stream whose status page gave no track info. We track this so we
	 * can avoid repeatedly trying to download its page...
	 */
	volatile String lastFailedStreamUri;

	/**
	 * The current item whose track info is being requested.
	 */
	AudioItem pendingInfoItem;

	/**
	 * The lookup started while preparing dialog 3. Cancelling the progress dialog or destroying
	 * the screen cancels it, and showTrackInfoDialog clears it once a result arrives.
	 */
	ItemInfoTask infoTask;

	/**
	 * True while the instance is being retained over a configuration change.
	 */
	private boolean retainingConfig;


	/**
	 * True when the refresh progress should start once the refresh menu item exists.
	 */
	private boolean refreshSpinning;

	/**
	 * True when the refresh action is shown in the options menu.
	 */
	private boolean needRefreshAction;

	/**
	 * A local broadcast manager.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Resource id of the app name used when sharing.
	 * 
	 * @see #getNowPlayingText(AudioItem)
	 */
	int shareAppNameRes = -1;

	/**
	 * The permission type, used to track which operation we're trying to
	 * perform when a permission dialog is dismissed.
	 */
	private int pendingPermissionType = -1;

	/**
	 * The track we're operating on when Android kicks up a permission dialog.
	 */
	private int pendingPermissionTrack = -1;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so a quick run of messages replaces the text instead of
	 * queuing separate toasts.
	 */
	private Toast toast = null;

	/**
	 * The list shown by the adapter. It is null until built or loaded, and later it may be
	 * replaced by the audio service's copy of the same list or by a list from the playlist
	 * manager.
	 */
	private Playlist playlist;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi pendingTask;

	/**
	 * The ImageView for the Play button.
	 */
	private ImageButton playButton;

	/**
	 * The ImageView for the Pause button.
	 */
	private ImageButton pauseButton;

	/**
	 * The current status text, either a no-track message or the track plus an
	 * optional artist and other info.
	 */
	private String statusText;

	/**
	 * The SeekBar that shows the playback position.
	 */
	private SeekBar progressBar;

	/**
	 * The TextView that displays the amount of track time that has elapsed.
	 */
	private TextView currentTimeView;

	/**
	 * The TextView that displays the total track time.
	 */
	private TextView totalTimeView;

	/**
	 * The TextView that displays the currently playing track's title.
	 */
	private TextView trackTitleView;

	/**
	 * True when the audio service successfully comes online.
	 */
	private boolean serviceBound = false;

	/**
	 * True when we requested a bind action on the service.
	 */
	private boolean bindRequested = false;

	/**
	 * Zero-based index of the track to play after we initialize.
	 */
	private int autoPlayTrack = -1;

	/**
	 * True when the SetRingtone button is displayed, false if not.
	 */
	private boolean ringtoneEnabled = true;

	/**
	 * True when the SetNotification button is displayed, false if not.
	 */
	private boolean notificationEnabled = true;

	/**
	 * True when the SetAlarm button is displayed, false if not.
	 */
	private boolean alarmEnabled = true;

	/**
	 * True when the Share button is displayed, false if not.
	 */
	private boolean shareEnabled = true;

	/**
	 * True when the Share action is shown in the options menu, false if not.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Flipped on every blinker tick. Its value decides whether the elapsed-time label is shown or
	 * hidden on that tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread. Posting to it moves dialog work onto the UI
	 * thread from any caller.
	 */
	private final Handler handler = new Handler();

	/**
	 * The main receiver for communicating from the {@link AudioService}
	 * service back to this activity.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Receiver for {@link SetRingtoneService}.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Receiver for {@link Audio550171_PlaylistManager}.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * The toolbar background color.
	 */
	private int toolbarColor;

	/**
	 * Tint for enabled controls. inactiveColor starts equal to it, and applyThemeColors replaces
	 * both once theme or toolbar colors are known.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = activeColor;

	/**
	 * True when the playlist is loaded and expanded by the playlist manager.
	 */
	private boolean playlistIsExpandable;

	/**
	 * The refresh menu item, used to start and stop the action item
	 * progress spinner.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * When set, the first track starts playing once the playlist and service are ready.
	 */
	private boolean refreshPending;

	/**
	 * The display rotation when the activity was created.
	 * @see Display#getRotation()
	 */
	private int lastRotationValue = -1;

	// The ServiceConnection for the AudioService service.
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Runs once the audio binding completes. It refreshes the controls, restarts the paused
		// blink, reconciles the two playlists, and only then consumes a pending auto-play. The
		// reconcile must come first, so that playTrack sees the service's list.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The service comes from the binder's serviceRef. audioService may end up null, and
			// the checks below allow for that.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			updatePlayerUi();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
					startBlinking();
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist srvList = audioService.getPlaylist();
					// An empty service list simply takes ours. The same list already in the
					// service is adopted back, so this screen and the service share one object,
					// and the adapter is pointed at it. A different, non-empty list is left alone.
					if (srvList == null || srvList.size() == 0) {
						// Hand our playlist to the service.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setPendingPlay(false);
					} else {
						if (playlist.isSameAs(srvList)) {
							// Adopt the service's copy of the same playlist.
							playlist = srvList;
							audioService.startIndex = 0;
							audioService.setPendingPlay(false);
							TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(srvList);
						}
					}

					// A launch track from the intent takes priority over refreshPending. Both
					// flags are cleared afterwards, so the connection starts at most one track.
					if (autoPlayTrack >= 0) {
						// Start playback.
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						refreshPending = false;
					} else if (refreshPending) {
						playTrack(0);
						refreshPending = false;
					}
				}
			}

			// Indicators follow the saved preferences. The service is used only as a fallback when
			// no preferences are available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its last reference, so code that checks
			// only for null may still reach the old service.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Selects the shared cache file and merges this screen's cache file before the sync
			// pass starts, so the pass sees whatever those calls load.
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Audio550171_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.act = Audio550171.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// pendingTask is dropped here. cacheService itself is nulled only in onStop.
			cacheBound = false;
			pendingTask = null;
		}
	};

	/**
	 * Blinks the elapsed-time label while playback is paused. Each tick flips its visibility, and
	 * stopBlinking stops the timer and leaves the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and elapsed time, then schedules itself again 1000 ms later, but only
	 * while the service is playing. Pausing or stopping ends the chain, and updatePlayerUi starts
	 * a new one. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getCurrentPosition();
					if (position == -1) {
						progressBar.setProgress(position);
						setCurrentTime("0:00");
					} else {
						progressBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					if (audioService.isPlaying())
						progressBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The service that directly manages the player, set once it is bound.
	 * 
	 * @see #audioConnection
	 * @see ServiceConnection
	 */
	private AudioService audioService;

	/**
	 * Set when the cache binding connects and cleared in onStop. Every use checks for null and
	 * falls back to start-command intents.
	 */
	private AudioCacheService cacheService;

	/**
	 * True while the cache service is connected.
	 */
	private boolean cacheBound;

	/**
	 * Creates a displayable form of the downloadable item.
	 * @param item the item to decribe.
	 * @return a string describing the item.
	 */
	private String getNowPlayingText(AudioItem item) {
		// Builds "listening to" text. Example: title "Song", album "Live", artist "Band" gives
		// "Song (Live, Band)". Artist only gives "Song (Band)". If hasShareableUri() is true, the URL is
		// appended after a space. The result is always passed through R.string.listening_to, even
		// when empty.
		String message = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean albumGood = (album != null && album.length() > 0);
				boolean artistGood = (artist != null && artist.length() > 0);
				boolean yearGood = (year != null && year.length() > 0);
				// More cases: album "Live" and year "1999" with no artist give "Song (Live,
				// 1999)", and a year alone gives "Song (1999)".
				if (albumGood || artistGood || yearGood) {
					String text = title += " (";
					if (albumGood) {
						text += album;
						if (artistGood)
							text += ", " + artist;
						if (yearGood)
							text += ", " + year;
					} else {
						if (artistGood) {
							text += artist;
							if (yearGood)
								text += ", " + year;
						} else {
							if (yearGood)
								text += year;
						}
					}
					text += ")";
					title = text;
				}
				if (item.hasShareableUri()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				message = title;
			} else {
				// Without a title, the message is the item's uri alone, with no parentheses, and
				// it still goes through R.string.listening_to below.
				String url = item.uri;
				if (url != null && url.length() > 0)
					message = item.uri;
			}
		}
		return getString(R.string.listening_to, message);
	}

	/**
	 * Types 1, 2 and 3 mean ringtone, notification and alarm. The same number is used as the
	 * permission request code, so onRequestPermissionsResult can tell which action to resume. The
	 * pending pair is recorded before anything else, because both the rationale dialog and the
	 * system dialog finish asynchronously.
	 */
	private void checkStoragePermissionAndSet(int type, int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case Dialog.BUTTON_POSITIVE:
									// Uses the field, not the parameter. The field still holds the
									// type set on entry unless another request overwrote it while
									// this dialog was open.
									ActivityCompat.requestPermissions(Audio550171.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionType);
									break;
								case Dialog.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
									break;
								}
							}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// Storage is already writable, so the action runs at once. A type outside 1 to 3 does
			// nothing but still clears the pending pair.
			switch (type) {
			case 1:
				setRingtone(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(track, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist. The answer comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and a not-loaded answer
	 * leads to expandPlaylist. onCreate passes one day, or 0 while track info is shown or pending.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		Intent i = new Intent("com.miritix.charlottedipanda.Audio550171.PlaylistManager.action.LOAD",
				null, this, Audio550171_PlaylistManager.class);
		i.putExtra("com.miritix.charlottedipanda.PlaylistManager.extra.FILENAME", "Audio550171_playlist.json");
		i.putExtra("com.miritix.charlottedipanda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}

	/**
	 * Updates the track information and shows it through
	 * {@link #showDialog(int)} with ID 2.
	 * 
	 * @see #onCreateDialog(int)
	 * @see #onPrepareDialog(int, Dialog)
	 */
	void showTrackInfoDialog(final AudioItem item, final TrackResult scinfo) {
		// Both are cleared on the caller's thread before the post, so a cancel of the progress
		// dialog arriving in between finds no task to cancel. removeDialog(3) runs before
		// showDialog(2), so the progress dialog is replaced by the sheet, and the sheet opens
		// scrolled to the top.
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					ensureTrackInfoState(item, scinfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastFailedStream(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the track info fields from the item and the optional Shoutcast info.
	 */
	private void ensureTrackInfoState(AudioItem item, TrackResult scinfo) {
		// TrackResult.empty() is compared by reference, so only that shared instance is treated
		// as "no Shoutcast data".
		if (scinfo != null && scinfo != TrackResult.empty()) {
			// Example: item title "Station" and song title "Tune" give "Station", a blank line,
			// then "Tune". An empty song title leaves just "Station".
			String sep = System.getProperty("line.separator");
			if (scinfo.getSongTitle().length() > 0)
				trackInfoTitle = item.title + sep + sep + scinfo.getSongTitle();
			else
				trackInfoTitle = item.title;
			// A nonzero status selects the online text. The five lines are joined with the
			// platform line separator, and the last one has no trailing separator.
			trackInfoShoutcast = getString(scinfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
					+ getString(R.string.metadata_current_listeners, scinfo.currentListeners, scinfo.uniqueListeners) + sep
					+ getString(R.string.metadata_peak_listeners, scinfo.peakListeners) + sep
					+ getString(R.string.metadata_max_listeners, scinfo.maxListeners) + sep
					+ getString(R.string.metadata_bitrate, scinfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked here, so onPrepareDialog hides those three
		// sections on every sheet built this way.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the track
	 * that the service is currently on.
	 */
	private void mergePlaylists(Playlist newList) {
		// Gives newList to the audio service while keeping its place. If the service's list
		// differs both from playlist and from newList, nothing is handed over. Otherwise the
		// service's current index is kept when it still points at the service's current item. When
		// it does not, the item is looked up in newList by item, then by uri. Example: index -1
		// with the current item at row 5 of newList sets newList's index to 5.
		if (audioService != null && newList != null) {
			Playlist srvList = audioService.getPlaylist();
			if (srvList != null) {
				Playlist.prepareComparison();
				if (! srvList.isIdenticalTo(playlist)) {
					if (! srvList.isSameAs(newList))
						return;
					int index = srvList.getCurrentIndex();
					if (index == -1 || ! AudioItem.isSameTrack(srvList.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newList.indexOf(current);
							if (index == -1)
								index = newList.indexOfUri(current.uri);
						} else {
							index = -1;
						}
					}
					// An index that is not found, -1, fails isValidIndex, so newList keeps its own
					// current index.
					if (newList.isValidIndex(index))
						newList.setCurrentIndex(index);
				}
				// The player state is copied whenever the service had a list, even when it was
				// identical to playlist and no index was searched.
				newList.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Applies the mode to this list and to the service's list, updates the indicator, and stores
	 * the mode name under PLAYLIST_MODE. The service list is shuffled only when it does not
	 * already share this list's shuffle order, so two views of the same list end up in the same
	 * order. The menu passes null to skip the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist srvList = audioService != null ? audioService.getPlaylist() : null;
		if (srvList != null) {
			srvList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needShuffle = playlist != null ? ! srvList.sharesShuffleOrder(playlist) : true;
				if (needShuffle)
					srvList.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				// commit() writes synchronously, so getShuffleMode reads the new value straight
				// after this call.
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * SHUFFLE keeps whatever icon is set and only applies the active tint. SEQUENTIAL sets the
	 * plain shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is updated first, then the list, the indicator and the REPEAT_MODE preference. A
	 * null toast message, as from the options menu, shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the active tint
	 * and OFF with the inactive tint, through the shared setColorFilter call after the switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Simple pre-check so we can avoid fetching a status page that was already determined to
	 * be unreadable.
	 * @param uri the stream's address.
	 * @return true if a fetch of metadata can begin, false if not.
	 */
	private boolean isNotLastFailedStream(String uri) {
		// Returns false for a null value and for the exact value last recorded in lastFailedStreamUri.
		// Every other value is allowed to fetch.
		return (uri != null && ! uri.equals(lastFailedStreamUri));
	}

	/**
	 * Simple helper method to make it easy to create our permission dialog and
	 * show it in one step.
	 */
	private void showPermissionDialog(String message,
			final DialogInterface.OnClickListener listen, final DialogInterface.OnCancelListener cancel) {
		// One listener serves both buttons and tells them apart by the which argument. The cancel
		// listener covers back presses and taps outside the dialog.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listen)
				.setNegativeButton(android.R.string.cancel, listen)
				.setOnCancelListener(cancel)
				.create()
				.show();
	}

	/**
	 * Pause is shown only when the service is playing and its list is this screen's, so playback
	 * of another list shows Play here. Exactly one of the two buttons is visible after each call,
	 * and the views are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50.
	 * onActivityResult checks the permission again on return and resumes the stored request.
	 */
	private void requestWriteSettingsPermission(int type, int track) {
		this.pendingPermissionType = type;
		this.pendingPermissionTrack = track;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.miritix.charlottedipanda"));
							startActivityForResult(intent, 50);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
		}, new DialogInterface.OnCancelListener() {
		@Override
		public final void onCancel(DialogInterface dialog) {
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	} );
	}

	/**
	 * Null or empty text is ignored. The shared toast is created on first use with an empty text,
	 * which is replaced before showing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A swatchColor of -1 means no toolbar swatch: the active color then comes from the toolbar
	 * theme's primary text color, if the theme attribute resolves, and otherwise keeps its
	 * previous value. The inactive color is derived from the theme's secondary text color.
	 * Transport buttons, title and times get the active tint, and the shuffle and repeat
	 * indicators get the inactive tint.
	 */
	private void applyThemeColors(int swatchColor) {
		int themeColor;

		if (swatchColor == -1) {
			int colorResId;

			colorResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (colorResId != 0) {
				themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, colorResId));
				activeColor = themeColor;
			}
		} else {
			activeColor = swatchColor;
		}
		inactiveColor = activeColor;
		int colorResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (colorResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, colorResId), activeColor);
		}

		ImageView indicator = (ImageView)findViewById(R.id.play);
		if (indicator != null)
			indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		indicator = (ImageView)findViewById(R.id.pause);
		if (indicator != null)
			indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView view = (TextView)findViewById(R.id.track_title);
		if (view != null)
			view.setTextColor(activeColor);

		view = (TextView)findViewById(R.id.time_current);
		if (view != null)
			view.setTextColor(activeColor);

		indicator = (ImageView)findViewById(R.id.prev);
		if (indicator != null)
			indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		indicator = (ImageView)findViewById(R.id.next);
		if (indicator != null)
			indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
			indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
			indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		view = (TextView)findViewById(R.id.time_total);
		if (view != null)
			view.setTextColor(activeColor);
	}

	/**
	 * Sets the current track as a ringtone, notification tone, or alarm.
	 *
	 * @param index the zero-based index of the track to set.
	 * @param ringtoneType one of the {@link android.media.RingtoneManager#TYPE_RINGTONE} set. See
	 *           {@link android.media.RingtoneManager} for valid values.
	 * @see android.media.RingtoneManager#TYPE_RINGTONE
	 * @see android.media.RingtoneManager#TYPE_NOTIFICATION
	 * @see android.media.RingtoneManager#TYPE_ALARM
	 */
	private void setRingtone(int index, int ringtoneType) {
		// The checks run in this order: storage mounted, playlist present, valid index, not a live
		// stream, and a phone for the ringtone type only. The first check that fails shows a
		// toast. Example: a device without telephony asking for TYPE_ALARM still proceeds. The
		// work itself is done by SetRingtoneService.
		boolean available = isExternalStorageMounted();
		if (available) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null) {
					if (! item.type.isLiveStream()) {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							/*
							 * Set the track in a background service.
							 */
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.miritix.charlottedipanda.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.miritix.charlottedipanda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.miritix.charlottedipanda.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the text of the total time control.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Starts playing the track at the given index through the audio service.
	 */
	private void playTrack(int index) {
		// The list's current index is set before anything else, so it moves even when no service
		// is bound and nothing plays. The item is taken from the adapter, and recyclerView must
		// already exist.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioItem item;
		TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
		if (adapter != null)
			item = adapter.getItem(index);
		else
			item = null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setPendingPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.miritix.charlottedipanda.extra.TRACK_INDEX", index);
				startService(intent);
				// Cleared so the next setTrackTitle looks up the title view again.
				trackTitleView = null;
				// A service reference without a live binding, as after a disconnect, is rebound
				// with the play intent. onServiceConnected then refreshes the controls.
				if (! serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}


	/**
	 * Sets the text of the elapsed time control.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Resets the seek bar and the elapsed time to the start.
	 */
	private void resetProgress() {
		// Resets the seek bar and the elapsed-time label. The total time and the title are left
		// unchanged.
		if (progressBar == null)
			progressBar = (SeekBar)findViewById(R.id.seekbar);
		if (progressBar != null)
			progressBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private static String getAnalyticsEventName() { return "Audio".toLowerCase() + "_event"; }

	/**
	 * Maps the three RingtoneManager types to their display names. Any other value throws, and
	 * every caller in this screen passes one of the three constants.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameResId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			nameResId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			nameResId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(nameResId);
	}

	/**
	 * Sets the text of the text_title control.
	 *
	 * @param title the text to set.
	 * @see #statusText
	 */
	private void setTrackTitle(String title) {
		// statusText is updated even when no title view is found, so onSaveInstanceState still
		// preserves the text.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Asks the playlist manager to expand the playlist and save it afterwards.
	 */
	private void expandPlaylist() {
		// Publishes a builder-made playlist, carrying the current shuffle and repeat modes and
		// this screen's id, through setCurrentPlaylist. It then sends EXPAND with the four
		// resource array ids, and with SAVE_AFTER_EXPANDING set to true. PLAYLIST_EXPANDED or
		// ERROR_EXPANDING later stops the spinner started below.
		Intent intent = new Intent("com.miritix.charlottedipanda.Audio550171.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio550171_PlaylistManager.class);

		/*
		 * Set up the playlist.
		 */
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio550171/playlist_0";
		builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio550171_PlaylistManager.setCurrentPlaylist(builder.build());
		/*
		 * Set up our playlist parameters.
		 */
		intent.putExtra("com.miritix.charlottedipanda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio550171_track_files);
		intent.putExtra("com.miritix.charlottedipanda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio550171_track_titles);
		intent.putExtra("com.miritix.charlottedipanda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio550171_track_descriptions);
		intent.putExtra("com.miritix.charlottedipanda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio550171_track_types);
		intent.putExtra("com.miritix.charlottedipanda.PlaylistManager.extra.FILENAME", "Audio550171_playlist.json");
		intent.putExtra("com.miritix.charlottedipanda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Tell the user we are actually doing work
		startRefreshProgress();
	}

	/**
	 * The adapter is created once, with this screen as click and context-menu listener, and later
	 * calls only swap its playlist. The scroll position is restored before any auto-play. When
	 * neither autoPlayTrack nor refreshPending is set, the method returns early. Without a bound
	 * service, both flags are kept for onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			TrackAdapter adapter = new TrackAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_audio550171);
			recyclerView.setAdapter(adapter);
		} else {
			TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist != null) {
			if (audioService != null) {
				// Auto-play rule: a stopped service always switches to the requested track. A
				// paused service switches only when it is paused on a different list, so a paused
				// track of this list is not restarted. autoPlayTrack is consumed in every case.
				if (autoPlayTrack >= 0) {
					// Example: the service is playing any list, so it is neither stopped nor
					// paused; the request is dropped and playback continues.
					boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped()) {
						playTrack(autoPlayTrack);
					} else {
						if (audioService.isPaused()) {
							if (! isPlayingList) {
								playTrack(autoPlayTrack);
							}
						}
					}
					autoPlayTrack = -1;
				} else {
					if (refreshPending) {
						boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
						if (audioService.isStopped()) {
							playTrack(0);
						} else {
							if (audioService.isPaused()) {
								if (! isPlayingList) {
									playTrack(0);
								}
							}
						}
					} else {
						return;
					}
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * A named file shared by every screen that uses this name, unlike
	 * getPreferences(MODE_PRIVATE), which saveListPosition and restoreListPosition use for this
	 * activity alone.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.miritix.charlottedipanda.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * A default is supplied, so the result is null only when getPrefs returns null. A stored name
	 * that is not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		return mode;
	}

	/**
	 * The saved preference wins. The playlist, the service and OFF are consulted in that order
	 * only when no preference could be read.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		return mode;
	}

	/**
	 * Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void restoreListPosition() {
		// Defaults to row 0 when nothing has been saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}

	/**
	 * Saves the first fully visible row. When no row is fully visible, -1, row 0 is saved instead.
	 * The player state and current track are written as well, but this screen reads back only
	 * listIndex.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position;
			position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefEditor = prefs.edit();
				if (prefEditor != null) {
					prefEditor.putInt("listIndex", position);
					if (playlist != null) {
						prefEditor.putString("playerState", playlist.playerState.name());
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefEditor.commit();
				}
			}
		}
	}

	/**
	 * False while the service is unbound or the playlist has not loaded. Most UI code uses this as
	 * its guard for treating playback as this screen's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService != null && playlist != null)
			return playlist.isSameAs(audioService.getPlaylist());
		return false;
	}

	/**
	 * This method only applies to Android 6.0 and above ("Marshmallow").
	 * @return true to indicate you can write to system settings. 
	 */
	private boolean canWriteSettings() {
		// Settings.System.canWrite only exists from API 23. Earlier versions grant the
		// write-settings permission at install time, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * A missing TelephonyManager is treated as having a phone. Only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasTelephony() {
		boolean phoneEnabled;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType != TelephonyManager.PHONE_TYPE_NONE)
				phoneEnabled = true;
			else
				phoneEnabled = false;
		} else {
			phoneEnabled = true;
		}
		return phoneEnabled;
	}

	/**
	 * Checks to see if external storage is available. Simply uses the static
	 * {@link Environment#getExternalStorageState()} method to determine if
	 * either the external storage device or an emulated partition is available.
	 * 
	 * @return true if it is, false if it isn't.
	 */
	private static boolean isExternalStorageMounted() {
		boolean mounted;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			mounted = true;
		else
			mounted = false;
		return mounted;
	}

	/**
	 * If the refresh menu item does not exist yet, the request is remembered in refreshSpinning,
	 * and onCreateOptionsMenu calls back here once the item has been created.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	/**
	 * Clears both the spinner view and the remembered request, so a menu built later does not
	 * start spinning.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		refreshSpinning = false;
	}

	/**
	 * Updates the player as it's either active, stopped, or paused.
	 */
	private void updatePlayerUi() {
		// The seek bar is looked up on every call, because onStop clears the cached view. There
		// are three outcomes: no service, the service on this list, or the service on another
		// list. The last two reset the controls in the same way. The seek listener is replaced on
		// each call.
		progressBar = (SeekBar)findViewById(R.id.seekbar);
		if (progressBar != null) {
			if (audioService == null) {
				progressBar.setEnabled(false);
				progressBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter =recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				if (isPlayingCurrentPlaylist()) {
					progressBar.setEnabled(true);
					if (audioService.isPrepared()) {
						progressBar.setMax(audioService.getDuration());
						// The service's text is used only when nothing meaningful is shown yet, so
						// a title received by broadcast is not overwritten.
						if (trackTitleView == null || statusText == null ||
								statusText.equals(getString(R.string.no_track)))
							setTrackTitle(audioService.getNowPlayingText());
						int position = audioService.getCurrentPosition();
						String posText;
						if (position == -1) {
							progressBar.setProgress(0);
							posText = "0:00";
						} else {
							progressBar.setProgress(position);
							posText = TimeFormat.format(position);
						}
						setCurrentTime(posText);
						int duration = audioService.getDuration();
						posText = "0:00";
						// A duration of -1 means unknown, and the label shows "0:00".
						if (duration != -1) {
							posText = TimeFormat.format(duration);
						}
						setTotalTime(posText);
						if (audioService.isPlaying())
							progressBar.postDelayed(progressUpdater, 1000);
					} else {
						progressBar.setProgress(0);
					}

					progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// fromUser filters out progress set by code, such as progressUpdater.
							// The seek is sent only while the service is still on this list, but
							// the label follows the thumb either way.
							if (fromUser) {
								if (audioService != null) {
									if (isPlayingCurrentPlaylist())
										audioService.seekTo(progress);
									setCurrentTime(TimeFormat.format(progress));
								}
							}
						}

						@Override
						public final void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public final void onStopTrackingTouch(SeekBar seekBar) {
						}
					});
					
					updatePlayPauseButtons(audioService.isPlaying());
					
				} else {
					progressBar.setEnabled(false);
					progressBar.setProgress(0);
					updatePlayPauseButtons(false);
					setCurrentTime("0:00");
					setTotalTime("0:00");
					setTrackTitle(getString(R.string.no_track));
					stopBlinking();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to save the current playlist.
	 */
	private void savePlaylist() {
		// The list is published to the manager before SAVE is sent, because the intent carries
		// only the file name.
		final Intent intent = new Intent("com.miritix.charlottedipanda.Audio550171.PlaylistManager.action.SAVE",
				null, this, Audio550171_PlaylistManager.class);
		intent.putExtra("com.miritix.charlottedipanda.PlaylistManager.extra.FILENAME", "Audio550171_playlist.json");
		Audio550171_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	/**
	 * The label is made visible when the timer stops, so stopping on a hidden tick does not leave
	 * the elapsed time blank.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as a row that no longer has an adapter position, are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id of each entry encodes the action and the item id carries the row position, and
	 * onContextItemSelected switches on the group. The download entries appear only for
	 * downloadable items that are not live streams. Groups 16 to 18 appear only on the row the
	 * service is currently playing from this list.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry also requires telephony, matching the check setRingtone
				// makes.
				if (ringtoneEnabled && hasTelephony())
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				if (notificationEnabled)
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				if (alarmEnabled)
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				if (shareEnabled)
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				menu.add(14, position, 0, R.string.audio_context_menu_play);
				// Only remote files are downloaded; groups 16-18 act on the current track only.
				if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
					if (cacheService != null)
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				}
				if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					menu.add(18, position, 0, R.string.audio_context_menu_restart);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio550171_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		// The class names of the possible parent screens come from a resource array.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Resumes a pending ringtone request once write-settings permission
	 * has been granted.
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 comes from requestWriteSettingsPermission. The permission is checked directly
		// rather than trusting resultCode. Once it is granted, the stored request continues to the
		// storage check. Otherwise the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
					checkStoragePermissionAndSet(pendingPermissionType, pendingPermissionTrack);
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			Intent intent;
			// Play hands this list to the service and plays the list's current index. With no
			// list, index 0 is sent.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int index;
					index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.miritix.charlottedipanda.extra.TRACK_INDEX", index);
					intent.putExtra("com.miritix.charlottedipanda.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// Delegated to the service only while it plays this list. Otherwise only the
				// list's current index moves and the rows are redrawn, and nothing starts playing.
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter =recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter =recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// A toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position from populateContextMenu. -1 and unknown groups are
		// passed to the superclass.
		int itemId = item.getItemId();
		AudioItem audioItem;
		if (itemId != -1) {
			int groupId = item.getGroupId();
			// Only records the item and shows the progress dialog. The lookup starts when
			// onPrepareDialog runs for ID 3.
			if (groupId == 6) {
				// Track info
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						pendingInfoItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			}
			Intent intent = null;
			switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					// On API 23 and later without write-settings access, the settings screen comes
					// first, and the storage check continues from onActivityResult.
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					String message = "";
					if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							message = getNowPlayingText(audioItem);
							if (message.length() == 0)
								message = getString(R.string.listening_to,
										ResourceHelper.getAppName(this, shareAppNameRes));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			case 11:
				// Download into the cache, then play.
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable()
							&& ! audioItem.type.isLiveStream()) {
						// Separate request codes from IdGenerator.next() keep this play
						// PendingIntent and the load PendingIntent below from matching one another
						// or earlier ones, so a match is not returned in their place.
						int requestCode = IdGenerator.next();
						Playlist curList = playlist;
						String curTitle = audioItem.title;
						// Builds a play request for this row. It carries the list id, the
						// manager's action prefix, an optional title, and a PendingIntent that
						// reloads this playlist's JSON file. It is wrapped in a PendingIntent and
						// handed to the cache service, either directly or through the DOWNLOAD
						// intent's AUTOPLAY_INTENT extra.
						intent = new Intent("com.miritix.charlottedipanda.audio.action.PLAY", null,
								this, AudioService.class);
						intent.putExtra("com.miritix.charlottedipanda.extra.TRACK_INDEX", itemId);
						intent.putExtra("com.miritix.charlottedipanda.extra.PLAYER_TYPE", 0);
						if (curList != null)
							intent.putExtra("com.miritix.charlottedipanda.extra.PLAYLIST_ID", curList.playlistId);
						intent.putExtra("com.miritix.charlottedipanda.extra.PLAYLIST_MANAGER_PREFIX",
								Audio550171_PlaylistManager.getActionPrefix());
						if (curTitle != null && ! curTitle.isEmpty())
							intent.putExtra("com.miritix.charlottedipanda.extra.TITLE", curTitle);
						Intent loadIntent = Audio550171_PlaylistManager.createLoadIntent(
								this, "Audio550171_playlist.json");
						PendingIntent pending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						intent.putExtra("com.miritix.charlottedipanda.extra.PLAYLIST_LOAD_INTENT", pending);
						PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);
						if (pi != null) {
							// A bound cache service is called directly. Otherwise a start-command
							// intent asks for the download without a binding.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, pi);
							} else {
								Intent cacheIntent = new Intent("com.miritix.charlottedipanda.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.miritix.charlottedipanda.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.miritix.charlottedipanda.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.miritix.charlottedipanda.extra.AUTOPLAY_INTENT", pi);
								startService(cacheIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Download into the cache without playing.
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable()
							&& ! audioItem.type.isLiveStream()) {
						if (cacheService == null) {
							Intent cacheIntent = new Intent("com.miritix.charlottedipanda.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.miritix.charlottedipanda.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.miritix.charlottedipanda.extra.AUTOPLAY", false);
							startService(cacheIntent);
						} else {
							cacheService.downloadItem(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service. Without one, the entry does nothing.
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
				break;
			// Both groups play the row. Only 14 is added by populateContextMenu.
			case 14:
			case 15:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// The row is checked again, because the service may have moved to another track or
				// list while the menu was open.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setPendingPlay(false);
					intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setPendingPlay(false);
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean needRefresh = false;
					// On the current track, restart seeks to 0 and resets the cached size. On
					// another row, it only resets the cached size, and only when the cache is
					// bound. The list is redrawn only if something changed.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setPendingPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemSize(playlist.getItemUri(itemId), 0);
						needRefresh = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getItemUri(itemId), 0);
						needRefresh = true;
					}
					if (needRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				// Delete from cache without playing
				if (playlist != null) {
					// Deletion works whether or not the cache is bound, by falling back to a
					// DELETE start-command.
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent cacheIntent = new Intent("com.miritix.charlottedipanda.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.miritix.charlottedipanda.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						} else {
							cacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio550171_activity_title);

		/*
		 * Inflate the player controls.
		 */
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// setInflatedId(View.NO_ID) lets the inflated root keep its own id, so R.id.music_controls
		// still finds it in onToolbarSwatchReady.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout is expected to contain R.id.recycler. Later code uses recyclerView without a
		// null check.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (shareAppNameRes == -1)
			shareAppNameRes = ResourceHelper.getShareAppNameRes(this);

		/*
		 * We want to determine if we need to update the track info at startup.
		 */
		boolean gettingTrackInfo = false;

		/*
		 * Restore saved field values, if any.
		 */
		if (savedInstanceState != null) {
			// Restores what onSaveInstanceState stored under the same keys. A restored pending
			// item means a lookup was running, which later selects a maximum age of 0.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingPermissionTrack = savedInstanceState.getInt("PendingPermissionTrack", -1);
		}

		// A recreated screen has played the launch's track already.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// A fresh screen starts without a pending refresh. Only the auto-play track from the
		// launch intent can start playback.
		refreshPending = false;
		// While the manager is busy loading or expanding, no second request is sent, and its
		// broadcast will deliver the list. A restored screen keeps its saved expandability flags
		// here, and a fresh one derives them again.
		if (! Audio550171_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio550171_track_types, R.array.Audio550171_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// One day. While track info is shown or pending, the maximum age passed is 0
				// instead.
				long duration = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || gettingTrackInfo)
					duration = 0L;
				loadPlaylistWithMaxAge(duration);
			} else {
				// A list that cannot be expanded is built straight from the resource arrays and
				// shown at once. The service is not bound yet at this point, so any auto-play
				// waits for onServiceConnected.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio550171/playlist_0";
				builder = builder.withResources(this,
						R.array.Audio550171_track_files,
						R.array.Audio550171_track_titles,
						R.array.Audio550171_track_descriptions,
						R.array.Audio550171_track_types
				);
				builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.playlistId = getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio550171_track_types, R.array.Audio550171_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio550171_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, ll);
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotationValue = display.getRotation();

		// Theme colors apply until onToolbarSwatchReady supplies swatch colors.
		applyThemeColors(-1);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						} )
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						} )
			.create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
				// builds a fresh dialog and prepares a fresh lookup. If no task is running, the
				// cancel does nothing further.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface d) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				} );
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh action exists only for an expandable list. refreshMenuItem is assigned here,
		// so a spinner requested earlier can now be attached.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Restart the refresh progress that was requested before the menu existed.
			if (refreshSpinning)
				startRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops any running lookup and drops the service reference. Unbinding has already happened in
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
	}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		switch (item.getItemId()) {
		// Only shows a toast. No scrolling or selection takes place.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.share:
			String message = "";
			// While the service has a prepared track, its now-playing text is shared, plus the
			// item's uri when it is shareable. Otherwise the list's current item is described.
			// When both give nothing, the text falls back to the app name.
			if (audioService != null && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 &&
						! trackTitle.equals(getString(R.string.no_track)))
					message = getString(R.string.listening_to, trackTitle);
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (audioItem.hasShareableUri()) {
						if (message.length() > 0)
							message += " ";
						message += audioItem.uri;
					}
				}
			} else {
				if (playlist != null) {
					if (playlist.getCurrentIndex() != -1)
						message = getNowPlayingText(playlist.getCurrentItem());
				}
			}
			if (message.length() == 0)
				message = getString(R.string.listening_to,
						ResourceHelper.getAppName(this, shareAppNameRes));
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			handled = true;
			break;
		// Shuffle entries leave handled false, so the superclass also sees them after the mode
		// changes. Repeat entries change the mode only when a playlist exists.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding, so refreshPlaylistAdapter can restore
			// it when the expanded list arrives.
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		if (! handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The position is saved on every pause, so restoreListPosition sees the latest value after
		// any restart or reload.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// ID 2 runs each time the sheet is shown. Each section, made of a heading, a divider line
		// and a text, is visible only when its field is non-empty, and an empty title is replaced
		// with R.string.track_has_no_title.
		super.onPrepareDialog(id, dialog);
		View view;
		switch (id) {
		case 2:
			if (! showingTrackInfo)
				break;
			if (trackInfoView == null)
				break;
			TextView variableView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (variableView != null) {
				String title;
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					title = trackInfoTitle;
				else
					title = getString(R.string.track_has_no_title);
				variableView.setText(title);
			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			view = trackInfoView.findViewById(R.id.artist_line);
			variableView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (view != null)
					view.setVisibility(View.VISIBLE);
				if (variableView != null) {
					variableView.setText(trackInfoArtist);
					variableView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (view != null)
					view.setVisibility(View.GONE);
				if (variableView != null)
					variableView.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			view = trackInfoView.findViewById(R.id.album_line);
			variableView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (view != null)
					view.setVisibility(View.VISIBLE);
				if (variableView != null) {
					variableView.setText(trackInfoAlbum);
					variableView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (view != null)
					view.setVisibility(View.GONE);
				if (variableView != null)
					variableView.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			view = trackInfoView.findViewById(R.id.year_line);
			variableView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (view != null)
					view.setVisibility(View.VISIBLE);
				if (variableView != null) {
					variableView.setText(trackInfoYear);
					variableView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (view != null)
					view.setVisibility(View.GONE);
				if (variableView != null)
					variableView.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			view = trackInfoView.findViewById(R.id.shoutcast_line);
			variableView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (view != null)
					view.setVisibility(View.VISIBLE);

				if (variableView != null) {
					variableView.setText(trackInfoShoutcast);
					variableView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (view != null)
					view.setVisibility(View.GONE);
				if (variableView != null)
					variableView.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			view = trackInfoView.findViewById(R.id.description_line);
			variableView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (view != null)
					view.setVisibility(View.VISIBLE);
				if (variableView != null) {
					variableView.setText(trackInfoDescription);
					variableView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the new text is laid out.
						// trackInfoScrollY is 0 for a new sheet, or the value saved before
						// recreation.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						} );
					}
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (view != null)
					view.setVisibility(View.GONE);
				if (variableView != null)
					variableView.setVisibility(View.GONE);
			}
			break;
		case 3:
			// Each preparation of ID 3 starts one lookup. Without a pending item, as when the
			// dialog is restored with nothing to fetch, an error task is posted instead.
			AudioItem infoItem = pendingInfoItem;
			if (infoItem != null) {
				// Live streams go through TrackLoader unless their URL matches the value recorded
				// in lastFailedStreamUri. In that case the sheet opens with empty Shoutcast data.
				if (infoItem.type.isLiveStream()) {
					if (isNotLastFailedStream(infoItem.uri)) {
						pendingInfoItem = infoItem;
						TrackLoader loader = new TrackLoader(new Audio550171_TrackLoadListener(this, infoItem));
						infoTask = loader;
						loader.execute(new String[] { infoItem.uri });
					} else {
						showTrackInfoDialog(infoItem, TrackResult.empty());
					}
				} else {
					pendingInfoItem = infoItem;
					Audio550171_TrackInfoCallback callback = new Audio550171_TrackInfoCallback(this, infoItem);
					// Asset tracks are opened as an AssetFileDescriptor. If the asset cannot be
					// opened, the lookup state is cleared and a fallback task is posted to the
					// handler.
					if (infoItem.isAssetFile()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						infoTask = assetTask;
						try {
							String assetFilePath = infoItem.uri;
							// Asset paths are relative to the playlist folder when one is set.
							// Example: folder "music" and url "a.mp3" open "music/a.mp3". A restored
							// dialog is prepared before the playlist is back, so the screen's folder is used.
							String folder = playlist != null ? playlist.folder : "Audio550171/playlist_0";
							if (folder != null && ! "".equals(folder))
								assetFilePath = folder + "/" + assetFilePath;
							AssetFileDescriptor assetFd = getAssets().openFd(assetFilePath);
							assetTask.execute(new AssetFileDescriptor[] { assetFd });
						} catch (IOException ioe) {
							ioe.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null)
								handler.post(new Audio550171_TrackFallbackTask(this, infoItem));
						}
					} else {
						// Anything that is neither a live stream nor an asset is looked up by its
						// uri.
						StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
						infoTask = streamTask;
						streamTask.execute(new String[] { infoItem.uri });
					}
				}
			} else {
				if (handler != null)
					handler.post(new Audio550171_TrackErrorTask(this));
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		/*
		 * Set shuffle mode.
		 */
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		// Runs each time the menu is shown, checking the submenu entries that match the saved
		// shuffle and repeat modes.
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int shuffleRes;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					shuffleRes = R.id.shuffle_mode_off;
				else
					shuffleRes = R.id.shuffle_mode_on;
				MenuItem current = subMenu.findItem(shuffleRes);
				if (current != null)
					current.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int repeatRes = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ONE_TRACK:
					repeatRes = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatRes = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					repeatRes = R.id.repeat_mode_off;
				}
				MenuItem current = subMenu.findItem(repeatRes);
				if (current != null)
					current.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the types set by checkStoragePermissionAndSet. A grant calls
		// setRingtone for the stored track, and a denial shows nothing. The pending pair is
		// cleared after every result, including results for other codes.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists react on restart. EXPANDED reruns the expansion, SAVED reloads
		// with a one-day maximum age, and other statuses do nothing.
		if (playlistIsExpandable) {
			AdHelper.resume();
			ManagerStatus status = Audio550171_PlaylistManager.loadStatus(this);
			if (status == ManagerStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == ManagerStatus.SAVED) {
				loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Sets retainingConfig, which the next onPause clears.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		outState.putString("LastBad7Html", lastFailedStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingPermissionType", pendingPermissionType);
		outState.putInt("PendingPermissionTrack", pendingPermissionTrack);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The audio binding is requested only once per start cycle. playTrack can also bind, and
		// this guard avoids a second request.
		if (! serviceBound && ! bindRequested) {
			bindRequested = true;
			Intent start = new Intent("com.miritix.charlottedipanda.audio.action.START", null, this,
					AudioService.class);
			// PLAYER_TYPE 0 is the same value the play intents send.
			start.putExtra("com.miritix.charlottedipanda.extra.PLAYER_TYPE", 0);
			bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound with the audio service and unbound in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);



		// Each receiver is created and registered only when missing. onStop unregisters and nulls
		// it, so every start registers a fresh one.
		if(audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.miritix.charlottedipanda.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.miritix.charlottedipanda.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.miritix.charlottedipanda.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.miritix.charlottedipanda.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.miritix.charlottedipanda.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.miritix.charlottedipanda.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.miritix.charlottedipanda.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.miritix.charlottedipanda.Audio550171.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.miritix.charlottedipanda.Audio550171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.miritix.charlottedipanda.Audio550171.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.miritix.charlottedipanda.Audio550171.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.miritix.charlottedipanda.Audio550171.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Called before the service connects, so the controls first show the no-service state.
		updatePlayerUi();

	}

	@Override
	public void onStop() {
		super.onStop();

		// The list is saved only when the manager is not already saving or expanding, so the
		// requests do not overlap.
		if (playlistIsExpandable) {
			if (! Audio550171_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A binding made or still waiting for its connection is undone. bindRequested is reset
		// so onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// Matches the cache bind made on every onStart. cacheService is nulled so later code uses
		// the start-command fallbacks.
		unbindService(cacheConnection);
		cacheBound = false;
		cacheService = null;

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped, and updatePlayerUi and setTrackTitle look them up again
		// after the next start.
		trackTitleView = null;
		progressBar = null;

		stopRefreshProgress();

	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
		// -1 means no swatch color, and the controls background is left unchanged. The text color
		// is still passed on, and applyThemeColors treats -1 as "use the theme".
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			if (ll != null)
				ll.setBackgroundColor(this.toolbarColor);
		}
		applyThemeColors(toolbarTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered with the local broadcast manager for the ringtone-set and ringtone-error actions
	 * between onStart and onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent data) {
			String action = data.getAction();
			if (! "com.miritix.charlottedipanda.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.miritix.charlottedipanda.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * The main receiver for communicating from {@link Audio550171_PlaylistManager}
	 * service back to this activity.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent data) {
			// Handles the manager's answers. LOADED and EXPANDED both install the new list,
			// keeping the saved modes. LOADED also saves the list and refreshes the player, and
			// EXPANDED stops the spinner.
			String action = data.getAction();
			boolean playingList = false;
			if ("com.miritix.charlottedipanda.Audio550171.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				/*
				 * Take over the loaded playlist, keeping the repeat and shuffle
				 * modes from the shared preferences.
				 */
				if (audioService != null)
					playingList = (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio550171_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylists(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					// Example: the service was on the old copy of this list, so after loading it
					// receives the new object and shares it with the adapter.
					if (playingList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerUi();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
								startBlinking();
						}
					}
				}
			} else if ("com.miritix.charlottedipanda.Audio550171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist instead.
				expandPlaylist();
			} else if ("com.miritix.charlottedipanda.Audio550171.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				/*
				 * Take over the expanded playlist, keeping the repeat and shuffle
				 * modes from the shared preferences.
				 */
				if (audioService != null)
					playingList = (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio550171_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylists(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playingList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshProgress();
			} else if ("com.miritix.charlottedipanda.Audio550171.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved.
			} else if ("com.miritix.charlottedipanda.Audio550171.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = data.getStringExtra("com.miritix.charlottedipanda.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only ERROR_EXPANDING is acted on, by stopping the spinner. Other errors
					// leave the screen as it is.
					ManagerStatus status = ManagerStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					}
				}
			}
		}
	}

	/**
	 * Receives the playback broadcasts of {@link AudioService} and updates
	 * the player controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent data) {
			// Every playback broadcast is dropped while the service is unbound or playing another
			// list, so these controls only ever show this list's playback.
			String action = data.getAction();
			if (! isPlayingCurrentPlaylist())
				return; 
			if ("com.miritix.charlottedipanda.broadcast.STATE_CHANGED".equals(action)) {
				/*
				 * Get the new state.
				 */
				String stateName = data.getStringExtra("com.miritix.charlottedipanda.extra.STATE");
				data.getIntExtra("com.miritix.charlottedipanda.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				// Preparing shows the title with Pause and a zeroed bar. Paused shows Play and
				// blinks. Playing rebuilds the controls through updatePlayerUi. Stopped resets the
				// progress, and the list is redrawn after each state.
				switch(state) {
				case Preparing:
					/*
					 * Update title.
					 */
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (progressBar != null)
						progressBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// On stop, a shown title is replaced by an empty string, while the no-track
					// text is left in place.
					if (statusText != null &&
							! statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.miritix.charlottedipanda.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					int position = data.getIntExtra("com.miritix.charlottedipanda.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.miritix.charlottedipanda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = data.getStringExtra("com.miritix.charlottedipanda.extra.NOW_PLAYING_TEXT");
				// An empty text shows no-track. While the service is stopped and a title is still
				// shown, the title is blanked, matching the Stopped case above.
				if (message == null || message.length() == 0)
					message = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
						statusText != null && ! statusText.equals(getString(R.string.no_track)))
					message = "";
				setTrackTitle(message);
			} else if (! "com.miritix.charlottedipanda.broadcast.TRACK_CHANGED".equals(action)
					&& "com.miritix.charlottedipanda.broadcast.ERROR".equals(action)) {
				/*
				 * Show the error message as the status text.
				 */
				String errorMessage = data.getStringExtra("com.miritix.charlottedipanda.extra.ERROR_MESSAGE");
				// An error broadcast without a message leaves the title unchanged.
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent data) {
		}
	}

}
