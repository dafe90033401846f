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

/**
 * The activity is its own click listener for the transport and mode buttons and its own row-click
 * and context-menu listener for TrackAdapter, so every user action ends in one of the methods
 * below. Playback itself runs in AudioService; the activity only sends it intents and reads its
 * state back.
 */
public class Audio550174 extends AndromoActivity implements View.OnClickListener, TrackAdapter.OnTrackClickListener, TrackAdapter.OnTrackContextMenuListener {
    /**
     * 0xFFFFFFFF is -1 as a signed int, so the shareAppNameRes == -1 check in onCreate is always true
     * and ResourceHelper.getShareAppNameRes always runs.
     */
    int shareAppNameRes = 0xFFFFFFFF;
    /**
     * Metadata for the track-info dialog. showTrackInfo fills these fields, onPrepareDialog copies
     * them into infoView, and they go into the instance-state bundle and come back in onCreate, so
     * the dialog can be refilled after recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;

    /**
     * True from showTrackInfo until the info dialog's OK or cancel handler runs. onPrepareDialog
     * fills the info view only while it is set, and onCreate reads it to choose a max age of 0 for
     * loadPlaylist.
     */
    boolean showingTrackInfo;

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Service instance taken from the binder in onServiceConnected; null until the first
     * connection. onServiceDisconnected and onStop reset only the flags, not this reference.
     */
    private AudioService audioService;
    // true when bindService has been called (even if binding hasn't completed yet) to avoid redundant binds
    private boolean bindRequested = false;
    /**
     * Set by onServiceConnected and cleared on disconnect and in onStop. playTrack binds with its
     * play intent only while this is false, and otherwise refreshes the UI itself.
     */
    private boolean serviceBound = false;

    /**
     * Compared with an item's uri by isNotLastFailedStream before a live-stream info fetch in
     * onPrepareDialog, and carried across recreation in the instance-state bundle.
     */
    volatile String lastFailedStreamUri;
    /**
     * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState captures it from the
     * live view, showTrackInfo resets it to 0, and onPrepareDialog scrolls back to it after
     * layout.
     */
    int infoScrollY;
    /**
     * Visibility that the next blink tick gives the current-time view; each tick applies it and
     * then inverts it.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Looked up again by refreshPlayerUi and resetSeekBar; onStop sets it to null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;

    /**
     * Each receiver is registered in onStart only while its field is null, and onStop unregisters
     * it and nulls the field. A non-null field therefore means that receiver is registered, and
     * repeated onStart calls never register it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * All three receivers are registered with this in-process manager, so they only see broadcasts
     * sent through LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The activity's current playlist. It can be replaced by the service's object when both
     * describe the same list, by a playlist the manager loaded or expanded, or by one built from
     * resource arrays in onCreate.
     */
    private Playlist playlist;
    /**
     * Result of Playlist.isExpandable over the track-type and track-file arrays. When true the
     * playlist lives in a JSON file handled by the manager: onCreate loads it, onStop saves it,
     * and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayOnLoad;
    /**
     * Track index from the "AutoPlayTrack" intent extra, read only on a fresh creation; -1 means
     * none. Whichever of onServiceConnected or refreshPlaylistView first finds both a playlist and
     * the service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Starting values only. applyThemeColors replaces both in onCreate, and again when the toolbar
     * swatch arrives, before any icon is tinted with them.
     */
    private int themeColor = -536870913, themeTintColor = -536870913;
    private TextView titleView;
    /**
     * Feature switches. The first four decide which context-menu entries appear and are checked
     * again when an entry is chosen; optionsShareEnabled decides whether the options menu keeps
     * its share action.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true,
            optionsShareEnabled = true;

    /**
     * updatePlayPauseButtons shows only one of the two buttons at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // cleared in onPause, set when the activity is retained for a configuration change
    private boolean retainingConfig;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it for expandable playlists,
     * and it is carried through the instance-state bundle.
     */
    private boolean refreshNeeded;

    /**
     * Set when a refresh animation was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once it has the item, and stopRefreshAnimation
     * clears the request.
     */
    private boolean progressWhenReady;
    /**
     * Refresh item found in onCreateOptionsMenu, or null when the menu has no refresh item or has
     * not been created yet.
     */
    private MenuItem refreshMenuItem;

    /**
     * Last text given to setTitle, kept even while the title view cannot be found. Several checks
     * compare it with the "no track" string, and onCreate puts it back into the title after
     * recreation.
     */
    private String statusText;
    /**
     * One reused Toast, so a new message replaces the text of the toast already on screen instead
     * of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Swatch colour from onToolbarSwatchReady, which also paints it on the music-controls
     * background.
     */
    private int toolbarColor;

    /**
     * Display rotation recorded at the end of onCreate; stays -1 if no display is returned.
     */
    private int lastRotation = -1;

    // user must give permission to save files on device in order to set ringtone
    private int pendingRequestCode = -1;
    /**
     * Track for the ringtone, notification or alarm request held in pendingRequestCode; both are
     * -1 while no request waits. They survive the explanation dialog, the system permission
     * prompt, the write-settings screen and recreation, and the handlers that end a request reset
     * both.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Vertical list layout. Its first fully visible row is saved on pause and scrolled back to
     * whenever the playlist view is refreshed.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Content view of the track-info dialog, inflated when that dialog is created. onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View infoView;
    /**
     * Item whose info is being fetched. The context menu's info entry sets it before showing the
     * progress dialog, and onPrepareDialog starts the fetch from it. showTrackInfo, a failed asset
     * open or a cancel clears it. It is saved in the instance-state bundle so a restored progress
     * dialog can fetch again.
     */
    AudioItem pendingItem;
    /**
     * Background fetch now running for pendingItem; the progress dialog's cancel handler cancels
     * it.
     */
    ItemInfoTask metadataTask;
    /**
     * Bound cache service, or null before it connects and after onStop. Context-menu download
     * actions call it directly when it is bound and fall back to a start intent when it is not.
     */
    private AudioCacheService cacheService;
    private AudioCacheApi activeCacheRequest;
    private boolean cacheBound;
    /**
     * Reconciliation task started each time the cache service connects; onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created with the activity on the main thread, so Runnables posted here, such as the one from
     * showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Both onStart and playTrack bind with this connection. On connect it shows the service
        // state, resumes the pause blink, shares or hands over the playlist, runs any pending
        // autoplay, and redraws the mode icons.
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef leads to the AudioService; any
            // other binder type fails the cast.
            Audio550174.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            Audio550174.this.serviceBound = true;

            // initialize seekbar and play/pause buttons from current service state
            refreshPlayerUi();

            // if audio service is paused on this playlist, blink the time view
            if (Audio550174.this.audioService != null && isPlayingOwnPlaylist()
                    && Audio550174.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (Audio550174.this.blinkTimer != null) {
                    Audio550174.this.blinkTimer.start();
                }
            }

            // Playlist handover. If the service already holds a non-empty list that isSameAs the
            // activity's, the activity adopts the service's object, so both share one current
            // index and order; if the service has no list or an empty one, it gets the activity's
            // list. A service holding a different non-empty list is left untouched here. Example:
            // the service still plays this screen's list from an earlier visit, so the activity
            // takes that object and the adapter marks its current row.
            if (Audio550174.this.playlist != null && Audio550174.this.audioService != null) {
                final Playlist svcPlaylist = Audio550174.this.audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (Audio550174.this.playlist.isSameAs(svcPlaylist)) {
                        // this is the playlist the audio service was initialized with; use the service's version
                        Audio550174.this.playlist = svcPlaylist;
                        // startIndex = 0 and setPendingPlay(false) are applied every time this class
                        // hands a playlist to the service.
                        Audio550174.this.audioService.startIndex = 0;
                        Audio550174.this.audioService.setPendingPlay(false);
                        final TrackAdapter adapter = (TrackAdapter) Audio550174.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else {
                    // audio service hasn't been initialized with a playlist yet
                    Audio550174.this.audioService.setPlaylist(Audio550174.this.playlist);
                    Audio550174.this.audioService.startIndex = 0;
                    Audio550174.this.audioService.setPendingPlay(false);
                }

                // Autoplay from the launch intent takes precedence over autoPlayOnLoad. Both are
                // cleared after one play so a later reconnect does not start the track again.
                if (Audio550174.this.autoPlayTrack >= 0) {
                    // auto play has been specified in activity parameters
                    playTrack(Audio550174.this.autoPlayTrack);
                    Audio550174.this.autoPlayTrack = -1;
                    Audio550174.this.autoPlayOnLoad = false;
                }
                else if (Audio550174.this.autoPlayOnLoad) {
                    playTrack(0);
                    Audio550174.this.autoPlayOnLoad = false;
                }
            }

            // The icons are redrawn after the handover because resolveShuffleMode and
            // resolveRepeatMode can fall back to the playlist, which may have just changed.
            updateShuffleIcon(resolveShuffleMode());
            updateRepeatIcon(resolveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            Audio550174.this.serviceBound = false;
        }
    };
    /**
     * On connect it picks the cache file, merges this screen's cache entries into it and starts a
     * CacheSyncTask. On disconnect only the flag and the active request are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Audio550174.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio550174.this.cacheBound = true;
            // The shared cache file is selected before this screen's file is merged in, and the
            // sync task is created only after both calls.
            Audio550174.this.cacheService.selectCache("audio_cache.dat");
            Audio550174.this.cacheService.loadAndMerge("Audio550174_cache.dat");
            // Inner-class instance tied to this activity. Its activity field is set before execute
            // because doInBackground reads everything through it.
            Audio550174.this.cacheTask = Audio550174.this.new CacheSyncTask();
            Audio550174.this.cacheTask.activity = Audio550174.this;
            Audio550174.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            Audio550174.this.cacheBound = false;
            Audio550174.this.activeCacheRequest = null;
        }
    };
    /**
     * Each tick flips the current-time view between visible and invisible. stopTimeBlink leaves
     * it visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio550174.this.currentTimeView != null) {
                if (Audio550174.this.timeBlinkVisible)
                    Audio550174.this.currentTimeView.setVisibility(View.VISIBLE);
                else
                    Audio550174.this.currentTimeView.setVisibility(View.INVISIBLE);
                Audio550174.this.timeBlinkVisible = !Audio550174.this.timeBlinkVisible;
            }
        }
    });
    /**
     * The positive branch reuses pendingRequestCode as the permission request code, so
     * onRequestPermissionsResult's switch maps 1, 2 and 3 back to ringtone, notification and
     * alarm. showConfirmDialog attaches this listener to the negative button too, so Cancel lands
     * in the default branch.
     */
    private DialogInterface.OnClickListener storageOkListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE :
                    // request permission to write to external storage
                    ActivityCompat.requestPermissions(Audio550174.this,
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            Audio550174.this.pendingRequestCode);
                    break;
                default :
                    // user clicked cancel button or clicked back button to dismiss dialog
                    Audio550174.this.pendingRequestCode = -1;
                    Audio550174.this.pendingTrackIndex = -1;
                    break;
            }
        }
    };

    private DialogInterface.OnCancelListener storageCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // user cancelled dialog
            Audio550174.this.pendingRequestCode = -1;
            Audio550174.this.pendingTrackIndex = -1;
        }
    };

    /**
     * Positive opens the system screen where the user can let this package modify system settings.
     * The outcome returns in onActivityResult under REQUEST_MANAGE_WRITE_SETTINGS, where the
     * waiting request continues. Cancel or back drops the request.
     */
    private DialogInterface.OnClickListener writeSettingsOkListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE :
                    // request permission to modify system settings
                    final Intent intent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // A package: uri opens the settings screen on this app's own entry.
                    intent.setData(Uri.parse("package:com.miritix.charlottedipanda"));
                    Audio550174.this.startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                    break;
                default :
                    // user clicked cancel button or clicked back button to dismiss dialog
                    Audio550174.this.pendingRequestCode = -1;
                    Audio550174.this.pendingTrackIndex = -1;
                    break;
            }
        }
    };

    private DialogInterface.OnCancelListener writeSettingsCancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            // user cancelled dialog
            Audio550174.this.pendingRequestCode = -1;
            Audio550174.this.pendingTrackIndex = -1;
        }
    };

    /**
     * Creates the TrackAdapter the first time and afterwards only swaps its playlist, then scrolls
     * to the saved row. Pending autoplay runs only when the service is stopped, or paused on
     * another playlist, and the request is cleared either way. Example: autoPlayTrack is 2 and the
     * service is playing another list, so nothing starts and autoPlayTrack becomes -1.
     */
    private void refreshPlaylistView() {
        // if views haven't been set up yet, abort
        if (this.recyclerView == null) return;

        if (this.recyclerView.getAdapter() == null) {
            final TrackAdapter adapter = new TrackAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio550174);
            this.recyclerView.setAdapter(adapter);
        }
        else {
            final TrackAdapter adapter = (TrackAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreListPosition();

        if (this.playlist != null) {
            if (this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    final boolean isPlayingOwn = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && ! isPlayingOwn)) {
                        // auto play track was specified as an activity parameter
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.autoPlayOnLoad = false;
                }
                else if (this.autoPlayOnLoad) {
                    final boolean isPlayingOwn = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && ! isPlayingOwn)) {
                        playTrack(0);
                    }
                    this.autoPlayOnLoad = false;
                }
            }
        }
    }

    /**
     * Order of sources: saved preference, then activity playlist, then service, then OFF.
     * getSavedRepeatMode already yields OFF whenever preferences exist, so the later sources are
     * reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        // try to pull saved value
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        // saved value not available, ask active object
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as resolveRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // try to pull saved value
        shuffleMode = getSavedShuffleMode();

        // saved value not available, ask active object
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode  = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode  = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode  = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The stored string goes through valueOf, so it must be an exact RepeatMode constant name.
     * setRepeatMode stores mode.name(), which round-trips, and a missing key yields OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Read from "PLAYLIST_MODE", which setShuffleMode writes. An absent key yields SEQUENTIAL, and
     * any text that is not a constant name makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode  = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * A named preferences file that any reader using the same name sees. getPreferences, used for
     * the list position, is private to this activity class instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.miritix.charlottedipanda.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Scrolls to the row stored by saveListPosition, or to row 0 when none was stored.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, as with an
     * empty list, so 0 is stored instead. The playlist's player state and current index are
     * written alongside, and commit writes synchronously before onPause returns.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Used on the Stopped broadcast: progress goes back to 0 and the current time to 0:00.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only when the service holds a playlist that isSameAs this activity's. Many UI paths use
     * it to decide whether the service's state belongs on this screen.
     */
    private boolean isPlayingOwnPlaylist() {
        return this.audioService != null && this.playlist != null
               && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23 (M). On older releases writing system settings
     * needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (! Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }
        return canWrite;
    }

    /**
     * The device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE, and also
     * counts as one when no TelephonyManager is returned. The context menu and setRingtone use
     * this to refuse ringtones on devices without telephony.
     */
    private boolean isPhoneDevice() {
        boolean isPhone = true;
        final TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telManager != null) {
            isPhone = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isPhone;
    }

    /**
     * External storage must be mounted with read-write access (MEDIA_MOUNTED) before a tone is
     * saved.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False without a bound cache service or with a null or empty file name. Otherwise the cache
     * service maps the name to a path, and the file must exist on disk.
     */
    private boolean isCachedFilePresent(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
               && new File(this.cacheService.getItemPath(fileName)).exists();
    }

    /**
     * With the refresh item known, its action view becomes the progress layout at once; without
     * it, the request is kept in progressWhenReady for onCreateOptionsMenu. Example: onCreate
     * calls this while the manager is expanding, which is before the menu exists, so only the flag
     * is set.
     */
    private void startRefreshAnimation() {
        boolean setFlag = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            setFlag = false;
        }
        this.progressWhenReady = setFlag;
    }

    /**
     * Restores the plain refresh icon and cancels any stored request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The bar's max is the
     * track duration and its progress the position, both as the service reports them, so the bar
     * and TimeFormat share one unit. While playing, a one-second progressUpdater chain starts.
     * With no service, or one busy with another playlist, every control is reset and the list is
     * redrawn so no row looks current.
     */
    private void refreshPlayerUi() {
        // Looked up on every call because onStop sets the field to null.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar == null) return;

        if (this.audioService != null && isPlayingOwnPlaylist()) {
            this.seekBar.setEnabled(true);

            if (this.audioService.isPrepared()) {
                final int duration = this.audioService.getDuration();
                this.seekBar.setMax(duration);

                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    // show the current item if the title view isn't initialized yet or shows "no track"
                    setTitle(this.audioService.getNowPlayingText());
                }

                int pos = this.audioService.getCurrentPosition();
                // -1 from the service means no position is known, and it is shown as 0:00.
                if (pos != -1) {
                    this.seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
                else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                pos = this.audioService.getDuration();
                if (pos != -1) {
                    setTotalTime(TimeFormat.format(pos));
                }
                else {
                    setTotalTime("0:00");
                }

                if (this.audioService.isPlaying()) {
                    // schedule handler to update seek bar position
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            }
            else {
                // service has audio item but no mediaplayer, or has nothing
                this.seekBar.setProgress(0);
            }

            // Only user drags seek. Programmatic setProgress calls report fromUser false and are
            // ignored. The time label follows a drag even when the service has moved to another
            // playlist, though no seek is sent then.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio550174.this.audioService != null) {
                        // user moved seek bar; update player position
                        if (isPlayingOwnPlaylist()) {
                            Audio550174.this.audioService.seekTo(progress);
                        }

                        // update time view
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(this.audioService.isPlaying());
        }
        else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");

            // activity isn't playing its own playlist, so show "no track"
            setTitle(getString(R.string.no_track));
            stopTimeBlink();

            // clear graying and "current track" label
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist object reaches the manager through its static setCurrentPlaylist, and the
     * intent carries only the action and the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.miritix.charlottedipanda.Audio550174.PlaylistManager.action.SAVE", null,
                this, Audio550174_PlaylistManager.class);
        intent.putExtra("com.miritix.charlottedipanda.PlaylistManager.extra.FILENAME", "Audio550174_playlist.json");
        Audio550174_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stops the blink and makes the time visible again, whichever phase the last tick left it in.
     */
    private void stopTimeBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * maxAgeMillis is passed through unchanged. This class uses DateUtils.DAY_IN_MILLIS, one day, and 0.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // Loading runs in the manager service. The receiver handles PLAYLIST_LOADED by adopting
        // the playlist and PLAYLIST_NOT_LOADED by expanding it from resources.
        final Intent intent = new Intent("com.miritix.charlottedipanda.Audio550174.PlaylistManager.action.LOAD", null,
                this, Audio550174_PlaylistManager.class);
        intent.putExtra("com.miritix.charlottedipanda.PlaylistManager.extra.FILENAME", "Audio550174_playlist.json");
        intent.putExtra("com.miritix.charlottedipanda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Plays one row: moves the activity playlist to the index, hands the list to the service and
     * sends a play intent with TRACK_INDEX. Without a service or an adapter item, only the index
     * moves. If the service is not bound yet, the same intent is used to bind; otherwise the UI is
     * refreshed directly.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        final TrackAdapter adapter = (TrackAdapter) this.recyclerView.getAdapter();
        // The item comes from the adapter, not the playlist, so an index the adapter cannot
        // resolve starts no playback.
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && this.audioService != null) {
            // update playlist in audio service so it can handle next and prev items in playlist
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setPendingPlay(false);

            // The action string comes from the service instance, so this path needs a service from
            // an earlier connection. The same intent is reused for bindService below.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.miritix.charlottedipanda.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // clear title view so it will be initialized when screen UI is refreshed
            this.titleView = null;

            if (! this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            }
            else {
                // service is already bound, so refresh UI manually
                refreshPlayerUi();
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm throughout this class.
     * With the permission already held, the tone is set at once and the waiting request is
     * cleared. Otherwise the request stays recorded for the explanation dialog or for
     * onRequestPermissionsResult, which receives the same code.
     */
    private void checkStoragePermission(final int requestCode, final int trackIndex) {
        // remember the request so it can be finished after the user answers
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain reason for storage write access before requesting permission
                showConfirmDialog(getString(R.string.file_save_permission_request), this.storageOkListener, this.storageCancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this,
                                              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                              requestCode);
            return;
        }

        // Reached only when the storage permission is already granted.
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Records the request before showing the dialog, so writeSettingsOkListener and
     * onActivityResult can resume or drop it.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), this.writeSettingsOkListener, this.writeSettingsCancelListener);
    }

    /**
     * Checks run in this order: storage mounted, a playlist, a valid index, not a live stream, and
     * a telephony device for ringtones. Each failure shows a toast and stops. On success the item,
     * playlist folder and tone type go to SetRingtoneService as extras. Notification and alarm
     * sounds are allowed without telephony.
     */
    private void setRingtone(final int trackIndex, final int toneType) {
        if (! isStorageMounted()) {
            // abort if there's no external storage mounted
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(toneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist != null) {
            final AudioItem item =
                this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
            if (item != null) {
                // prevent setting ringtone to live stream
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(toneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // prevent setting ringtone on a device without phone
                if (! isPhoneDevice() && toneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // track is valid; set ringtone/sound
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.miritix.charlottedipanda.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.miritix.charlottedipanda.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.miritix.charlottedipanda.SetRingtoneService.RINGTONE_TYPE", toneType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null uri is never new. Any other value is new unless it equals lastFailedStreamUri.
     */
    private boolean isNotLastFailedStream(final String uri) {
        return uri != null && ! uri.equals(this.lastFailedStreamUri);
    }

    /**
     * Does nothing until the service has connected once, since the stop action comes from the
     * instance.
     */
    private void stop() {
        if (this.audioService != null) {
            final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Sets the mode on the activity playlist and on the service's playlist, shuffling each when
     * the mode is SHUFFLE. The service list is reshuffled only when there is no activity list or
     * sharesShuffleOrder reports false. The mode is stored under PLAYLIST_MODE for
     * getSavedShuffleMode, and a toast shows only for a non-empty message; the options menu passes
     * null.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode ==  Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if (this.audioService != null) {
            svcPlaylist = this.audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            // update shuffle mode in playlist used by audio service
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || ! svcPlaylist.sharesShuffleOrder(this.playlist)) {
                    // shuffle service playlist if it is different from activity playlist
                    svcPlaylist.shuffle();
                }
            }
        }

        // update button icon
        updateShuffleIcon(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The service gets the mode through its setter and the activity playlist through its field.
     * The preference is stored under REPEAT_MODE, which resolveRepeatMode reads first.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
        // update repeat mode in play service
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        // update repeat mode in activity playlist
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        // update button image
        updateRepeatIcon(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Hands newPlaylist to the service after carrying over the service's current track and player
     * state. If the service list differs from the activity's old list and is not the same list as
     * newPlaylist, the method returns and the service is left as is. When the service's index
     * already matches its current item, that index is applied to newPlaylist unchanged. Example:
     * the service's index is -1 but getCurrentItem returns a track; indexOf, then indexOfUri,
     * finds it in newPlaylist at, say, 4, and 4 becomes current.
     */
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist svcPlaylist = this.audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepareComparison();

                if (! svcPlaylist.isIdenticalTo(this.playlist)) {
                    if (! svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // ensure current item is correct
                    int svcCurIndex = svcPlaylist.getCurrentIndex();
                    if (svcCurIndex == -1 || ! AudioItem.isSameTrack(svcPlaylist.getItem(svcCurIndex),
                                                                     this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            svcCurIndex = newPlaylist.indexOf(item);
                            if (svcCurIndex == -1) {
                                svcCurIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            svcCurIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(svcCurIndex)) {
                        newPlaylist.setCurrentIndex(svcCurIndex);
                    }
                }

                // ensure playerState is correct
                newPlaylist.playerState = this.audioService.getPlayerState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Builds an empty default playlist with this screen's path, modes and id for the manager,
     * passes the resource arrays to expand from, and asks for the result to be saved to the JSON
     * file. The refresh spinner runs until PLAYLIST_EXPANDED, or an ERROR broadcast with status
     * ERROR_EXPANDING, stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.miritix.charlottedipanda.Audio550174.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio550174_PlaylistManager.class);

        // build a default playlist; shuffle and repeat mode resolution relies on current playlist, if one exists
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio550174/playlist_1";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.playlistId = getClass().getName();
        Audio550174_PlaylistManager.setCurrentPlaylist(builder.build());

        // configure intent for expanding this list into a full playlist
        intent.putExtra("com.miritix.charlottedipanda.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio550174_track_files);
        intent.putExtra("com.miritix.charlottedipanda.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio550174_track_titles);
        intent.putExtra("com.miritix.charlottedipanda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio550174_track_descriptions);
        intent.putExtra("com.miritix.charlottedipanda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio550174_track_types);
        intent.putExtra("com.miritix.charlottedipanda.PlaylistManager.extra.FILENAME", "Audio550174_playlist.json");

        // always overwrite previous expanded file, if it exists
        intent.putExtra("com.miritix.charlottedipanda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException. Every caller in this class passes one of the three.
     */
    private String getTypeLabel(final int toneType) {
        int resId = 0;
        switch(toneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + toneType);
        }
        return getString(resId);
    }

    /**
     * The view is looked up only while the field is null, and onStop does not clear this field.
     */
    private void setCurrentTime(final String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated before the view lookup, so it holds the latest text even when the
     * title view is not found.
     */
    private void setTitle(final String text) {
        this.statusText = text;

        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    private void setTotalTime(final String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Reposts itself every 1000 ms while the service is playing, so the chain ends by itself on
     * pause or stop. It reads the service on every run and does nothing without a service or a
     * seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio550174.this.audioService != null) {
                if (Audio550174.this.seekBar != null) {
                    int pos = Audio550174.this.audioService.getCurrentPosition();
                    if (pos != -1) {
                        Audio550174.this.seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                    else {
                        Audio550174.this.seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    // reschedule handler to update seek bar
                    if (Audio550174.this.audioService.isPlaying()) {
                        Audio550174.this.seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio550174_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent navigation is offered when the shared checker finds a reachable parent for the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the controls and the list, restores saved fields, then gets a playlist. An expandable
     * playlist is requested from the manager; a plain one is built from resource arrays and shown
     * at once. While the manager is already loading or expanding, nothing new is requested, and
     * the pending result arrives through the receivers registered in onStart. Binding to services
     * is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio550174_activity_title);

        // The music controls come from a ViewStub. With the inflated id set to NO_ID, the inflated
        // layout keeps its own id, and the stub is hidden if inflation yields nothing.
        ViewStub vstub = (ViewStub) findViewById(R.id.music_controls);
        if (vstub != null) {
            vstub.setLayoutResource(R.layout.music_controls);
            vstub.setInflatedId(View.NO_ID);
            View view = vstub.inflate();
            if (view == null) {
                vstub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        // set up onclick handlers for ui buttons
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton btnShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            btnShuffle.setOnClickListener(this);
        }

        final ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
            btnRepeat.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change the list's own
        // size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.shareAppNameRes == -1) {
            this.shareAppNameRes = ResourceHelper.getShareAppNameRes(this);
        }

        // restore state saved before the activity was recreated
        boolean isGettingTrackInfo = false;
        // Restores the fields written by onSaveInstanceState. A saved pending item means a fetch
        // was running, so it counts as getting track info, just as an open info dialog does.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isGettingTrackInfo = this.showingTrackInfo;
            this.lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                isGettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // update title in music controls frame
                setTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            this.pendingRequestCode = savedInstanceState.getInt("PendingPermissionType", -1);
            this.pendingTrackIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }

        // get track to autoplay, if autoplay track was specified
        // as an activity parameter and not played before a recreation
        final Intent intent = getIntent();
        // Read only on a fresh start, so a recreated activity does not autoplay the same track
        // again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayOnLoad = false;

        if (! Audio550174_PlaylistManager.isLoadingOrExpanding(this)) {
            // not loading or expanding a playlist, so go ahead and
            // load activity playlist
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio550174_track_types,
                                                              R.array.Audio550174_track_files);

            if (this.playlistExpandable) {
                // One day. 0 is passed while track info is
                // shown or being fetched.
                this.refreshNeeded = true;

                // load playlist from file; reload if it is more than a day old,
                // unless track info is being shown
                loadPlaylist(! this.showingTrackInfo && ! isGettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // current playlist is not expandable, so initialize current playlist from resources,
                // and initialize views from that playlist
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The path and playlist id are the same ones expandPlaylist uses.
                builder.path = "Audio550174/playlist_1";
                final Playlist.PlaylistBuilder trackBuilder = builder.withResources(this,
                                                   R.array.Audio550174_track_files,
                                                   R.array.Audio550174_track_titles,
                                                   R.array.Audio550174_track_descriptions,
                                                   R.array.Audio550174_track_types);
                trackBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                trackBuilder.shuffleMode = resolveShuffleMode();
                trackBuilder.repeatMode = resolveRepeatMode();
                trackBuilder.playlistId = getClass().getName();
                this.playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // there is a playlist-loading or -expanding operation in progress
            if (savedInstanceState == null) {
                // Done only on a fresh start; after recreation these values were restored from the
                // bundle.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio550174_track_types,
                                                                  R.array.Audio550174_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if (Audio550174_PlaylistManager.isExpanding(this)) {
                // start spinning refresh, since playlist is being expanded in the background
                startRefreshAnimation();
            }
        }

        // set volume control so it controls music volume when it's pressed
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // get current device rotation
            this.lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * A swatch of -1 means none was found. The controls then keep their background but still get
     * the text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The list position is written on every pause, so refreshPlaylistView can scroll back to it
     * when the list is rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * Binds the audio service unless a bind is already done or under way, then binds the cache
     * service, registers the three receivers and shows the current state. bindRequested is set as
     * soon as bindService is called, so another onStart before the connection arrives does not
     * bind again.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (! this.serviceBound && ! this.bindRequested) {
            this.bindRequested = true;

            // start audio service
            final Intent intent = new Intent("com.miritix.charlottedipanda.audio.action.START", null, this,
                    AudioService.class);
            // The play-button and download-and-play intents send the same PLAYER_TYPE value, 0.
            intent.putExtra("com.miritix.charlottedipanda.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound with the audio service and unbound in onStop.
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);

        // register broadcast receiver for audio service state
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.miritix.charlottedipanda.broadcast.STATE_CHANGED");
            filter.addAction("com.miritix.charlottedipanda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miritix.charlottedipanda.broadcast.POSITION_CHANGED");
            filter.addAction("com.miritix.charlottedipanda.broadcast.TRACK_CHANGED");
            filter.addAction("com.miritix.charlottedipanda.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // register broadcast receiver for ringtone service
        if (this.ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.miritix.charlottedipanda.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miritix.charlottedipanda.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.miritix.charlottedipanda.Audio550174.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miritix.charlottedipanda.Audio550174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miritix.charlottedipanda.Audio550174.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miritix.charlottedipanda.Audio550174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miritix.charlottedipanda.Audio550174.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // show service state so activity UI represents what's currently playing
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds
     * both services and unregisters the receivers. titleView and seekBar are cleared here and
     * looked up again later.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            // Skipped while the manager is saving or expanding, so this save does not start on top
            // of that work.
            if (! Audio550174_PlaylistManager.isSavingOrExpanding(this)) {
                // overwrite playlist file with this activity's current playlist
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // This unbinds a completed or a pending connection. Both flags are reset, so the next
        // onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // The cache service is unbound unconditionally, matching the unconditional bind in
        // onStart.
        unbindService(this.cacheConnection);
        this.cacheBound = false;
        this.cacheService = null;

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // clear ui references to free memory
        this.titleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * When the activity comes back from the background with an expandable playlist, status
     * EXPANDED starts another expansion and SAVED reloads the file with a one-day max age. Other
     * statuses do nothing and leave the in-memory playlist in place.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.resume();

            final ManagerStatus status = Audio550174_PlaylistManager.readStatus(this);
            if (status == ManagerStatus.EXPANDED) {
                // playlist has been expanded but not saved yet, so expand again
                expandPlaylist();
                return;
            }
            if (status == ManagerStatus.SAVED) {
                // playlist is saved, so load it; reload if it is more than a day old
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public void onTrackClick(final int trackIndex) {
        if (trackIndex < 0) return;

        playTrack(trackIndex);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group encodes the action and the item id encodes the track index, and
     * onContextItemSelected reads both back. Groups: 6 info; 1, 2 and 3 ringtone, notification and
     * alarm; 4 share; 14 play; 11, 12, 13 and 19 download and cache actions; 16, 17 and 18 pause,
     * stop and restart. Nothing is added without a playlist or for an invalid index.
     */
    @Override
    public void populateContextMenu(final ContextMenu menu, final int
                                    trackIndex) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(trackIndex)) {
                final AudioItem item = this.playlist.getItem(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry appears only on telephony devices, and setRingtone checks
                // this again.
                if (this.ringtoneEnabled && isPhoneDevice()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
                menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
                // Only remote files are downloaded; groups 16-18 act on the current track only.
                if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                    if (this.cacheService != null) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
                }
                if (isPlayingOwnPlaylist() && this.playlist.isCurrentIndex(trackIndex)) {
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_restart);
                }
            }
        }
    }

    /**
     * Decodes the group and item id set by populateContextMenu. Example: long-pressing row 5 and
     * choosing the alarm entry gives group 3, id 5. With write-settings allowed this calls
     * checkStoragePermission(3, 5), and once storage permission is held, setRingtone(5,
     * TYPE_ALARM). Unknown groups and id -1 go to the superclass; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        final int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Showing DIALOG_PROGRESS is what starts the fetch, because onPrepareDialog reads
            // pendingItem.
            case 6: {
                // track info
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null) {
                        this.pendingItem = item;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
            } break;
            // Without permission to write settings, the user is first sent to the system screen,
            // and the request resumes in onActivityResult.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
            } break;
            case 2: {
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
            } break;
            case 3: {
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
            } break;
            case 4: {
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(trackIndex);
                        if (item != null) {
                            // The share text is the track description, or the app-name line when
                            // the description comes back empty.
                            String listeningText = buildTrackDescription(item);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to,
                                                          ResourceHelper.getAppName(this, this.shareAppNameRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            } break;
            case 11: {
                // download the item, then play it
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // With flags 0, an existing PendingIntent with the same request code and
                        // an equal intent would be returned with its old extras, so sharing a code
                        // could play the wrong track index.
                        final int requestCode = IdGenerator.next();
                        final String title = item.title;
                        // The play intent carries the track index, player type, playlist id,
                        // manager action prefix, an optional title and a PendingIntent that loads
                        // the saved playlist file. It is wrapped in autoplayIntent and handed over
                        // with the download request, with autoplay on.
                        final Intent playIntent = new Intent("com.miritix.charlottedipanda.audio.action.PLAY",
                                                             null, this, AudioService.class);
                        playIntent.putExtra("com.miritix.charlottedipanda.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.miritix.charlottedipanda.extra.PLAYER_TYPE", 0);
                        if (this.playlist != null) {
                            playIntent.putExtra("com.miritix.charlottedipanda.extra.PLAYLIST_ID",
                                                this.playlist.playlistId);
                        }
                        playIntent.putExtra("com.miritix.charlottedipanda.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio550174_PlaylistManager.getActionPrefix());
                        // A null or empty title is left out of the intent.
                        if (title != null && ! title.isEmpty()) {
                            playIntent.putExtra("com.miritix.charlottedipanda.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio550174_PlaylistManager.createLoadIntent(this,
                                                                                              "Audio550174_playlist.json");
                        playIntent.putExtra("com.miritix.charlottedipanda.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service takes the request directly. Otherwise the same
                            // request goes out as a DOWNLOAD start intent with FROM_URI, AUTOPLAY
                            // and AUTOPLAY_INTENT extras.
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true, autoplayIntent);
                            }
                            else {
                                final Intent downloadIntent =
                                    new Intent("com.miritix.charlottedipanda.AudioCache.action.DOWNLOAD",
                                               null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.miritix.charlottedipanda.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.miritix.charlottedipanda.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.miritix.charlottedipanda.extra.AUTOPLAY_INTENT",
                                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } break;
            // Same split between a direct call and a start intent as above, without autoplay.
            case 12: {
                // download the item
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            final Intent downloadIntent =
                                new Intent("com.miritix.charlottedipanda.AudioCache.action.DOWNLOAD",
                                           null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.miritix.charlottedipanda.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.miritix.charlottedipanda.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            this.cacheService.downloadItem(item.uri);
                        }
                    }
                }
            } break;
            // Cancelling needs the bound service; there is no intent fallback.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
            } break;
            case 14:
            case 15: {
                playTrack(trackIndex);
                getEventKey();
                getActivityTitleForAnalytics();
            } break;
            // The current-track checks from populateContextMenu are repeated here because the
            // service may have changed track or playlist while the menu was open.
            case 16: {
                // pause the item if it is the current one
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setPendingPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } break;
            case 17: {
                // stop the item if it is the current one
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setPendingPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } break;
            // For the current track of this playlist, the service seeks to 0. For any track, a
            // bound cache service has that uri's size set to 0. The list is redrawn only if one of
            // these happened.
            case 18: {
                // rewind the item to its start
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setPendingPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getItemUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setItemSize(this.playlist.getItemUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;
            case 19: {
                // delete the cached item
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null) {
                        if (this.cacheService == null) {
                            final Intent deleteIntent =
                                new Intent("com.miritix.charlottedipanda.AudioCache.action.DELETE",
                                           null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.miritix.charlottedipanda.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                        else {
                            this.cacheService.deleteItem(item.uri);
                        }
                    }
                }
            } break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Pause shows only while the service is playing this playlist; otherwise Play shows. The
     * buttons are looked up if their fields are still null.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingOwnPlaylist();

        // initialize fields and set visibility
        if (this.playButton == null) this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null) {
            if (showPause)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }

        if (this.pauseButton == null) this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if (showPause)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in the tint colour. ONE_TRACK and ALL_TRACKS use the theme
     * colour, with the repeat-one icon for ONE_TRACK, so an active mode stands out from the off
     * state.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        final ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color;
            switch(mode) {
                case OFF :
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.themeTintColor;
                    break;
                case ONE_TRACK :
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.themeColor;
                    break;
                case ALL_TRACKS :
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.themeColor;
                    break;
                default :
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(this.themeTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE only recolours and keeps whatever drawable is set. SEQUENTIAL resets the drawable
     * and uses the tint colour.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        final ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            int color;
            switch(mode) {
                case SEQUENTIAL :
                    btnShuffle.setImageDrawable(getResources()
                                                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.themeTintColor;
                    break;
                case SHUFFLE :
                    color = this.themeColor;
                    break;
                default :
                    btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btnShuffle.setColorFilter(this.themeTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            btnShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
     * Prev and Next go to the service only while it plays this playlist; otherwise they move the
     * activity playlist's cursor and redraw the list, so the next Play starts there. Shuffle
     * toggles between its two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;

                    final Intent playIntent =
                        new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.miritix.charlottedipanda.extra.TRACK_INDEX",
                                        (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.miritix.charlottedipanda.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    final Intent intent =
                        new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    final Intent intent =
                        new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingOwnPlaylist()) {
                    final Intent intent =
                        new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.moveToPrevious();
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingOwnPlaylist()) {
                    final Intent intent =
                        new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode mode = resolveShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode mode = resolveRepeatMode();
                switch(mode) {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default :
                        break;
                }
            }
        }
    }

    /**
     * Buttons, title and times get themeColor; the two mode indicators get themeTintColor.
     * Example: called with -1 while a toolbar theme is present, both colours come from that theme.
     * With no toolbar theme, themeColor keeps its last value and the tint equals it.
     */
    private void applyThemeColors(final int color) {
        // color is -1 when no toolbar text color is known yet; fall back to the toolbar theme's color
        if (color == -1) {
            final int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.themeColor =
                    ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, resId));
            }
        }
        else {
            this.themeColor = color;
        }

        this.themeTintColor = this.themeColor;

        final int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            // tint color for the mode indicators is the toolbar theme's secondary text color, else the theme color
            this.themeTintColor =
                ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, resId), this.themeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        // mode indicators use the blended tint color
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(this.themeTintColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(this.themeTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
    }

    /**
     * Reconciles the cache service's records with files on disk and with what the service is
     * playing, on a worker thread. It reads the activity's playlist and services through the
     * activity field and checks isCancelled before each row, so onStop's cancel ends the loop. It
     * returns whether any record changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio550174 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean refreshListView = false;

            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // Complete records stay complete only while NetworkChecker.isWifi() is true and
                // the file is present; otherwise they are marked incomplete.
                final boolean cacheAllowed = NetworkChecker.isWifi();
                // A network connection gates retrying downloads of items left in the QUEUED
                // state.
                final boolean isConnected = NetworkChecker.isConnected();

                if (this.activity.audioService != null) {
                    final boolean svcIsPlayingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());

                    // get current item from audio service
                    final AudioItem svcCurrentItem = svcIsPlayingThisPlaylist
                            ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int size = this.activity.playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(svcCurrentItem);

                            // synchronize spinner with cache
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // if item is marked complete, but file doesn't exist, mark not complete;
                                // if item is downloaded and file exists, mark it complete
                                if (cacheItem.complete) {
                                    if (! (cacheAllowed && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemComplete(uri, false);
                                        refreshListView = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemComplete(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    refreshListView = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;

                                if (isConnected && state == CacheItem.CacheState.QUEUED) {
                                    // if network connected and item is in queued state, cache it
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadItem(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                         (! svcIsPlayingThisPlaylist || ! isCurrentItem)) {
                                    // item isn't being played by the audio service any more
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    refreshListView = true;
                                }
                            }

                            // The service's current row gets STREAMING or PLAYING while playing
                            // and PAUSED while paused, replacing whatever state the checks above
                            // left.
                            if (svcIsPlayingThisPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    refreshListView = true;
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    refreshListView = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the complete and downloaded checks run. Rows
                    // in any other state are skipped without flagging a redraw.
                    final int size = this.activity.playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;

                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    if (cacheAllowed && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemComplete(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemComplete(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                refreshListView = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                AudioCacheService cacheSvc = this.activity.cacheService;
            }

            return Boolean.valueOf(refreshListView);
        }

        /**
         * Runs on the main thread and redraws only when the task was not cancelled and some record
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean refreshListView = (Boolean) result;
            if (! isCancelled() && refreshListView && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors audio-service broadcasts into the controls, but only while the service plays this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // ignore broadcasts while the service plays another playlist
            if (! isPlayingOwnPlaylist()) return;

            if ("com.miritix.charlottedipanda.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText =
                    intent.getStringExtra("com.miritix.charlottedipanda.extra.STATE");
                intent.getIntExtra("com.miritix.charlottedipanda.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant; valueOf throws for anything
                // else.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);

                // Preparing shows the now-playing text and the pause button at once. Stopped
                // clears the position, and clears the title unless "no track" is shown. Playing
                // refreshes the whole player UI, which also restarts the progress updates. Paused
                // starts the time blink. After any state the list is redrawn so the current row
                // matches.
                switch (state) {
                    case Preparing:
                        if (Audio550174.this.audioService != null) {
                            setTitle(Audio550174.this.audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (Audio550174.this.seekBar != null) {
                            Audio550174.this.seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (Audio550174.this.statusText != null && ! Audio550174.this.statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (Audio550174.this.blinkTimer != null) {
                            Audio550174.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // update current item display in the list
                final RecyclerView.Adapter adapter = Audio550174.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.miritix.charlottedipanda.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes straight from the extra, defaulting to 0, without asking the
                // service.
                if (Audio550174.this.seekBar != null) {
                    int pos = intent.getIntExtra("com.miritix.charlottedipanda.extra.SEEK_POSITION", 0);

                    Audio550174.this.seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            }
            else if ("com.miritix.charlottedipanda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes "no track". When the service is stopped, the title is blanked
                // instead, unless "no track" is already showing.
                String text = intent.getStringExtra("com.miritix.charlottedipanda.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (Audio550174.this.audioService != null &&
                        Audio550174.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    // service is stopped; clear the text unless "no track" is shown
                    if (Audio550174.this.statusText != null && ! Audio550174.this.statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTitle(text);
            }
            else if ("com.miritix.charlottedipanda.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do on track change
            }
            else if ("com.miritix.charlottedipanda.broadcast.ERROR".equals(action)) {
                final String errorMsg = intent.getStringExtra("com.miritix.charlottedipanda.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTitle(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.miritix.charlottedipanda.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do once the ringtone is set
            }
            else if ("com.miritix.charlottedipanda.SetRingtoneService.ERROR".equals(action)) {
                // errors are not reported here
            }
        }
    }

    /**
     * Handles the manager's results. Loaded and expanded playlists replace the activity's
     * playlist, keep the saved shuffle and repeat modes, are synced into the service and shown; a
     * loaded one is also saved back. PLAYLIST_NOT_LOADED starts expansion from resources, and an
     * ERROR with status ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.miritix.charlottedipanda.Audio550174.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameAsSvc is computed before the playlist is replaced. It is true when the
                // service exists and has either no playlist or one that isSameAs the old activity
                // playlist, so audioService is non-null wherever it is used below. Example: a
                // bound service with no list yet gives true, and the new list is handed to it; a
                // service playing another screen's list gives false and is left alone.
                boolean sameAsSvc = true;
                if (Audio550174.this.audioService == null ||
                    (Audio550174.this.audioService.getPlaylist() != null &&
                     ! Audio550174.this.audioService.getPlaylist().isSameAs(Audio550174.this.playlist))) sameAsSvc = false;

                // The modes are resolved before the new playlist is installed, so the stored
                // preferences override whatever modes the file carried.
                final Playlist.RepeatMode repeatMode = resolveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                final Playlist loadedPlaylist = Audio550174_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio550174.this.playlist = loadedPlaylist;

                    // use current shuffle and repeat mode
                    Audio550174.this.playlist.repeatMode = repeatMode;
                    Audio550174.this.playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(Audio550174.this.playlist);

                    // now refresh UI
                    refreshPlaylistView();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    // The loaded playlist is written straight back to its file.
                    savePlaylist();

                    // make sure audio service has latest changes from playlist
                    if (sameAsSvc) {
                        Audio550174.this.audioService.setPlaylist(Audio550174.this.playlist);
                        Audio550174.this.audioService.startIndex = 0;
                    }

                    // initialize seekBar to latest duration, update time labels
                    refreshPlayerUi();

                    if (Audio550174.this.audioService != null && isPlayingOwnPlaylist() &&
                        Audio550174.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (Audio550174.this.blinkTimer != null) {
                            Audio550174.this.blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.miritix.charlottedipanda.Audio550174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist, so expand it from resources
                expandPlaylist();
            }
            else if ("com.miritix.charlottedipanda.Audio550174.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that no save is started here, because
                // expandPlaylist already asked for a save after expanding.
                boolean sameAsSvc = true;
                if (Audio550174.this.audioService == null ||
                    (Audio550174.this.audioService.getPlaylist() != null &&
                     ! Audio550174.this.audioService.getPlaylist().isSameAs(Audio550174.this.playlist))) sameAsSvc = false;

                final Playlist.RepeatMode repeatMode = resolveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                final Playlist expandedPlaylist = Audio550174_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio550174.this.playlist = expandedPlaylist;

                    // use current shuffle and repeat mode
                    Audio550174.this.playlist.repeatMode = repeatMode;
                    Audio550174.this.playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(Audio550174.this.playlist);

                    // now refresh UI
                    refreshPlaylistView();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    // make sure audio service has latest changes from playlist
                    if (sameAsSvc) {
                        Audio550174.this.audioService.setPlaylist(Audio550174.this.playlist);
                        Audio550174.this.audioService.startIndex = 0;
                    }
                }

                // playlist has been initialized; stop refresh animation
                stopRefreshAnimation();
            }
            else if ("com.miritix.charlottedipanda.Audio550174.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved
            }
            else if ("com.miritix.charlottedipanda.Audio550174.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a ManagerStatus constant; only ERROR_EXPANDING changes anything
                // here.
                final String statusText =
                    intent.getStringExtra("com.miritix.charlottedipanda.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    final ManagerStatus status =
                        ManagerStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING :
                            stopRefreshAnimation();
                            break;
                        default :
                            break;
                    }
                }
            }
        }
    }

    /**
     * For DIALOG_TRACK_INFO, fills infoView from the track-info fields and hides the heading, line
     * and text of each section whose value is null or empty. For DIALOG_PROGRESS, starts the
     * metadata fetch for pendingItem. Prepare runs on every show, including a dialog restored
     * after recreation, so a restored progress dialog fetches again.
     */
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo) {
                if (this.infoView != null) {
                    TextView textView = (TextView) this.infoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ?
                            this.trackInfoTitle :
                            getString(R.string.track_has_no_title));
                    }

                    // artist info
                    View heading = this.infoView.findViewById(R.id.artist_heading);
                    View line = this.infoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.infoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // album info
                    heading = this.infoView.findViewById(R.id.album_heading);
                    line = this.infoView.findViewById(R.id.album_line);
                    textView = (TextView) this.infoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // year info
                    heading = this.infoView.findViewById(R.id.year_heading);
                    line = this.infoView.findViewById(R.id.year_line);
                    textView = (TextView) this.infoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // shoutcast info
                    heading = this.infoView.findViewById(R.id.shoutcast_heading);
                    line = this.infoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.infoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // description info
                    heading = this.infoView.findViewById(R.id.description_heading);
                    line = this.infoView.findViewById(R.id.description_line);
                    textView = (TextView) this.infoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the newly set text has been
                            // laid out.
                            final ScrollView scrollView =
                                (ScrollView) this.infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio550174.this.infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (dialogId == DIALOG_PROGRESS) {
            if (this.pendingItem != null) {
                final AudioItem item = this.pendingItem;

                // Live streams use TrackLoader unless their uri is the last failed one. Asset
                // files are opened from the APK assets and read by AssetMetadataTask, and other
                // items go to StreamTrackInfoTask.
                if (item.type.isLiveStream()) {
                    // If a stream's uri equals lastFailedStreamUri, the network fetch is skipped and only
                    // the basic item info is shown. A null uri also takes this path.
                    if (isNotLastFailedStream(item.uri)) {
                        this.pendingItem = item;
                        final TrackLoader loader = new TrackLoader(new Audio550174_TrackLoadListener(this, item));
                        this.metadataTask = loader;
                        loader.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                }
                else {
                    this.pendingItem = item;
                    final Audio550174_TrackInfoCallback callback =
                        new Audio550174_TrackInfoCallback(this, item);
                    if (item.isAssetFile()) {
                        final AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        this.metadataTask = assetTask;
                        try {
                            String uri = item.uri;
                            // asset paths are relative to the playlist folder, if there is one; a
                            // restored dialog is prepared before the playlist is back, so this screen's folder is used
                            final String folder = this.playlist != null ? this.playlist.folder : "Audio550174/playlist_1";
                            if (folder != null && ! "".equals(folder)) {
                                uri = folder + "/" + item.uri;
                            }

                            // openFd throws IOException, for example when the asset is absent or
                            // stored compressed. The catch then clears the fetch state and posts
                            // Audio550174_TrackFallbackTask. Example: folder
                            // "Audio550174/playlist_1" and uri "track.mp3" open
                            // "Audio550174/playlist_1/track.mp3".
                            final AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch(IOException ex) {
                            ex.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;

                            if (this.handler != null) {
                                this.handler
                                    .post(new Audio550174_TrackFallbackTask(this, item));
                            }
                        }
                    }
                    else {
                        final StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                        this.metadataTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                // Without a pending item there is nothing to fetch, so Audio550174_TrackErrorTask
                // is posted instead.
                if (this.handler != null) {
                    this.handler.post(new Audio550174_TrackErrorTask(this));
                }
            }
        }
    }

    /**
     * Creates the two dialogs this class manages; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int
                                    dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case DIALOG_PROGRESS : {
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next
                // showDialog creates a fresh one.
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (Audio550174.this.metadataTask != null) {
                            Audio550174.this.metadataTask.cancel(true);
                            Audio550174.this.metadataTask = null;
                            Audio550174.this.pendingItem = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = pDialog;
            } break;
            case DIALOG_TRACK_INFO : {
                // infoView is replaced each time this dialog is created, and onPrepareDialog fills
                // whichever view is current. OK and cancel both clear showingTrackInfo, which
                // onPrepareDialog needs to be set before it fills the view.
                this.infoView = LayoutInflater.from(this)
                                              .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface di, final int which) {
                            Audio550174.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface di) {
                            // user is no longer displaying track info dialog
                            Audio550174.this.showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            break;
            default :
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * When enabled, share becomes an always-visible action. The refresh item is kept only when
     * refreshNeeded, and a refresh animation requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.optionsShareEnabled) {
            final MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            // nothing to reload, so don't show refresh button
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the resolved shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (resolveRepeatMode()) {
                    case ONE_TRACK :
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS :
                        itemId = R.id.repeat_mode_all;
                        break;
                    default :
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true. Anything left with handled false, including the shuffle
     * entries after they change the mode, goes on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            } break;
            case R.id.stop: {
                stop();
                handled = true;
            } break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            } break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            } break;
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            } break;
            case R.id.share: {
                String listeningText = "";
                // With a prepared service, the text is "listening to" its now-playing title, when
                // that is not "no track", plus the current item's uri when it is shareable.
                // Otherwise the playlist's current item is described, and an empty result falls
                // back to the app-name line.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningText = buildTrackDescription(this.playlist.getCurrentItem());
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, ResourceHelper.getAppName(this, this.shareAppNameRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);

                handled = true;
            } break;
            case R.id.refresh: {
                // save list position, then reload the playlist from its sources
                saveListPosition();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;
            } break;
        }

        if (handled == false) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(final Bundle savedState) {
        // Writes the fields that onCreate restores. The info dialog's scroll is taken from the
        // live view only while the dialog is shown; otherwise the key is not written and onCreate
        // reads 0. The waiting permission request is saved so a result delivered to the recreated
        // activity still knows its track.
        super.onSaveInstanceState(savedState);

        if (this.pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        savedState.putString("LastBad7Html", this.lastFailedStreamUri);

        // save track info dialog fields
        savedState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.infoView != null) {
            View scrollView = this.infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedState.putString("TrackInfoYear", this.trackInfoYear);
        savedState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", this.trackInfoDescription);

        // refresh progress spinner
        savedState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);

        // refresh menu item
        savedState.putBoolean("NeedRefreshAction", this.refreshNeeded);

        // playlist expand status
        savedState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        // save status text
        savedState.putString("StatusText", this.statusText);
        savedState.putInt("PendingPermissionType", this.pendingRequestCode);
        savedState.putInt("PendingPermissionTrack", this.pendingTrackIndex);
    }
    @Override
    protected void onRestoreInstanceState(final Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Builds "title (artist, album, genre)" from whichever parts are non-empty, adds the uri when
     * it is shareable, and wraps the result in the listening_to string. Example: title "Song", no
     * artist, album "LP" and genre "Pop" give "Song (LP, Pop)". With no title, the uri or an empty
     * string is used instead, without parentheses.
     */
    private String buildTrackDescription(final AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean includeArtist = false;
                String artist = item.artist;
                if (artist != null && artist.length() > 0) {
                    includeArtist = true;
                }

                boolean includeAlbum = false;
                String album = item.album;
                if (album != null && album.length() > 0) {
                    includeAlbum = true;
                }

                boolean includeGenre = false;
                String genre = item.genre;
                if (genre != null && genre.length() > 0) {
                    includeGenre = true;
                }

                if (includeArtist || includeAlbum || includeGenre) {
                    title = title + " (";
                    if (includeArtist) {
                        title = title + artist;
                        if (includeAlbum) {
                            title = title + ", " + album;
                        }
                        if (includeGenre) {
                            title = title + ", " + genre;
                        }
                    }
                    else if (includeAlbum) {
                        title = title + album;
                        if (includeGenre) {
                            title = title + ", " + genre;
                        }
                    }
                    else if (includeGenre) {
                        title = title + genre;
                    }
                    title = title + ")";
                }

                description = title;

                if (item.hasShareableUri()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            }
            else {
                description = (item.uri != null && item.uri.length() > 0) ? item.uri : "";
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Called when a fetch finishes, possibly off the main thread. The fetch references are cleared
     * at once, and the dialog work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        this.metadataTask = null;
        this.pendingItem = null;

        // track info could come back from either a background thread
        // or main thread.
        if (this.handler != null) {

            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    final Audio550174 activity = Audio550174.this;

                    // remove initial progress dialog
                    activity.removeDialog(DIALOG_PROGRESS);

                    // initialize metadata fields
                    String shoutcastStatus = "";
                    // TrackResult.empty() is compared by reference. Without a result only the item
                    // title is shown. With one, the stream's song title follows after a blank
                    // line, and five status lines are built: online or offline from a non-zero
                    // status, current and unique listeners, peak, maximum, and bitrate.
                    if (result == null || result == TrackResult.empty()) {
                        activity.trackInfoTitle = item.title;
                    }
                    else {
                        final String lineSeparator = System.getProperty("line.separator");
                        activity.trackInfoTitle = (result.getSongTitle().length() > 0) ?
                            (item.title + lineSeparator + lineSeparator + result.getSongTitle()) :
                            item.title;

                        shoutcastStatus =
                            getString((result.status != 0) ?
                                      R.string.metadata_status_online : R.string.metadata_status_offline) +
                            lineSeparator +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                            lineSeparator +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) +
                            lineSeparator +
                            getString(R.string.metadata_max_listeners, result.maxListeners) +
                            lineSeparator +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // save shoutcast info into member var
                    activity.trackInfoShoutcast = shoutcastStatus;

                    // initialize other info fields
                    activity.trackInfoArtist = "";
                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those sections; only the title, stream status and the item's own
                    // description can appear.
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = "";
                    activity.trackInfoDescription = item.description;

                    // tell onPrepareDialog to scroll to the top
                    activity.infoScrollY = 0;

                    // set flag so track info dialog can be displayed after screen rotations
                    activity.showingTrackInfo = true;

                    // onPrepareDialog will display previously set fields
                    activity.showDialog(DIALOG_TRACK_INFO);
                    activity.isNotLastFailedStream(item.uri);
                }
            });
        }
    }

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener okListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share okListener, which tells them apart by the button id; back or a touch
        // outside goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int[] grantResults) {
        // Codes 1 to 3 come from checkStoragePermission or storageOkListener. A grant sets the
        // tone for pendingTrackIndex, and an empty grantResults, as for an interrupted request,
        // counts as a denial. The waiting request is cleared whatever the result.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Back from the write-settings screen, the permission is checked again rather than relying
        // on resultCode. If it was granted and a request is waiting, the request moves on to the
        // storage check; otherwise it is dropped.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // user granted permission; continue with the pending request
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    checkStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a retain for a configuration change is under way; onPause clears the mark
        // again.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Ids of the managed dialogs passed to showDialog and removeDialog and matched in
     * onCreateDialog and onPrepareDialog.
     */
    protected static final int DIALOG_PROGRESS = 3;
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Request code that ties the write-settings screen's result to onActivityResult.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
}
