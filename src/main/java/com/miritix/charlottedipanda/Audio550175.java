/*
 * Runs a screen that lists audio tracks above a control bar with play, pause, previous, next,
 * shuffle, repeat, a seek bar, a title and two time labels. onStart binds an AudioService for
 * playback and an AudioCacheService for downloads, and onStop unbinds both. The playlist is either
 * built at once from resource arrays or, when those arrays need expanding, loaded, expanded and
 * saved by Audio550175_PlaylistManager, which answers through local broadcasts. Playback changes
 * arrive as AudioService broadcasts and through a one-second poll, and both redraw the control
 * bar. A long press on a row opens actions: set the track as ringtone, notification or alarm sound
 * (after write-settings and storage permission steps), share, show track info through a progress
 * dialog and a background task, and download or delete cached copies. Shuffle and repeat modes are
 * stored in SharedPreferences and copied to the service playlist.
 */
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
 * Acts as the click listener for every control-bar button and as the row-click and context-menu
 * listener that refreshAdapter passes to TrackAdapter.
 */
public class Audio550175 extends AndromoActivity implements View.OnClickListener,
        TrackAdapter.OnTrackClickListener, TrackAdapter.OnTrackContextMenuListener {
    private static boolean defaultEnabled = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last swatch color from onToolbarSwatchReady, painted behind the control bar.
     */
    private int toolbarColor;

    int shareAppNameRes = -1;

    /**
     * Each value is used as the menu group id in populateContextMenu, while the item id carries
     * the touched row index; onContextItemSelected switches on the group and reads the row from
     * the item id.
     */
    private static final int CONTEXT_RINGTONE_ID = 1;
    private static final int CONTEXT_NOTIFICATION_SOUND_ID = 2;
    private static final int CONTEXT_ALARM_SOUND_ID = 3;
    private static final int CONTEXT_SHARE_ID = 4;
    private static final int CONTEXT_TRACK_INFO_ID = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY_ID = 11;
    private static final int CONTEXT_DOWNLOAD_ID = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD_ID = 13;
    private static final int CONTEXT_PLAY_ID = 14;
    private static final int CONTEXT_PLAY_ALT_ID = 15;
    private static final int CONTEXT_PAUSE_ID = 16;
    private static final int CONTEXT_STOP_ID = 17;
    private static final int CONTEXT_RESTART_ID = 18;
    private static final int CONTEXT_DELETE_DOWNLOAD_ID = 19;

    /**
     * The three types double as request codes for requestPermissions, so
     * onRequestPermissionsResult can switch on the same values; REQUEST_MANAGE_WRITE_SETTINGS is
     * the startActivityForResult code for the system write-settings screen.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_ALARM_SOUND = 3;
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Ids for showDialog: one dialog shows fetched track info, the other is the spinner shown
     * while that info is fetched.
     */
    static final int DIALOG_VIEW_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_DOWNLOADING = 3;

    /**
     * The ringtone type and row waiting on a permission step, or -1 when nothing is pending. Both
     * outlive the settings screen and the permission prompt because onSaveInstanceState stores
     * them.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * A non-null receiver means it is registered with localBroadcastManager; onStart creates and
     * registers each once, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The playlist shown in the list. It can be swapped for the service's own instance in
     * onServiceConnected, or for the manager's result when a load or expand finishes.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set during a configuration change in onRetainCustomNonConfigurationInstance and reset in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Track-info dialog state, saved in onSaveInstanceState and restored in onCreate so the dialog
     * can be rebuilt after recreation; trackInfoScrollY is the dialog's scroll offset.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is up, and cleared when
     * the fetch ends or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    ItemInfoTask trackInfoTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared against a live stream's uri by isNotLastFailedStream; a match skips the fetch and
     * shows an empty result.
     */
    volatile String lastFailedStreamUri;

    /**
     * True when the resource arrays need expanding by the playlist manager; it decides whether
     * onRestart and onStop go through the manager.
     */
    private boolean playlistExpandable;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * autoPlayTrackIndex comes from the launching intent and is played once, by whichever of
     * onServiceConnected and refreshAdapter finds both the service and the playlist ready; -1
     * means no request. autoPlayFirst asks for row 0 instead.
     */
    private boolean autoPlayFirst;

    private int autoPlayTrackIndex = -1;

    /**
     * True while the info dialog is open; its OK button and its cancel listener set it back to
     * false.
     */
    boolean showingTrackInfo;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored.
     */
    private String statusText;

    private View trackInfoView;

    /**
     * Looked up lazily and cached; onStop nulls trackTitleView and seekBar so they are found again
     * on the next start.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * themeColor tints the main controls and any active shuffle or repeat icon; iconColor tints
     * inactive mode icons. Both are replaced by applyToolbarTheme.
     */
    private int themeColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;

    /**
     * Called once the bind started in onStart or playTrack completes; it syncs the service with
     * this screen's playlist and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // The binder holds a reference to the service and get() may return null, so every
            // later use below checks audioService.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Draws the control bar from the service's state as soon as it is known.
            refreshPlaybackUi();

            // A paused track is marked by blinking its current time.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlayerState playerState = audioService.getPlayerState();
                if (playerState == AudioService.PlayerState.Paused)
                    startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist is handed this one without starting playback;
                // startIndex 0 and no pending play leave it idle.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);
                } else {
                    // When the service already plays an equivalent playlist, the screen adopts the
                    // service's instance so both share one current index and player state, and the
                    // adapter is switched to it.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPendingPlay(false);

                        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A requested index wins over autoPlayFirst; both flags are cleared so the request
                // runs only once.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioService audioService;
    /**
     * bindRequested is true from the bindService call until onStop; with serviceBound it stops
     * onStart from binding twice while a bind is pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches for the context menu; populateContextMenu adds an entry and
     * onContextItemSelected acts on it only while its switch is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Set when a refresh spinner is asked for before the options menu exists; onCreateOptionsMenu
     * then starts it. It is saved across recreation.
     */
    private boolean progressPending;
    /**
     * The toolbar refresh item, or null when the menu has not been created or refresh was removed
     * because needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;

    /**
     * Visibility for the next blink tick, flipped after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Each tick flips the current-time label between visible and invisible; started for a paused
     * track and stopped on every other state.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private CacheSyncTask cacheSyncTask;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioCacheApi cacheSession;
    /**
     * On connect it selects the shared cache file, merges this screen's own cache file into it and
     * starts CacheSyncTask. The task is started last so it reconciles the merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio550175_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio550175.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the session; audioCacheService itself is nulled in onStop.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;

    private void showToast(String msg) {
        // Null or empty messages show nothing.
        if (msg == null || msg.length() <= 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast == null)
            return;

        toast.setText(msg);
        toast.show();
    }

    /**
     * Created on the thread that builds the activity, so posted runnables run on the UI thread;
     * used to change dialogs from results that may arrive elsewhere.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio550175_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void setContentView() {
        // The layout holds the music_controls stub, the recycler list and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lowercases the activity type and adds "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A saved preference wins; the fallbacks apply only when loadSavedShuffleMode returns null,
     * which happens only when getPrefs returns null. Otherwise a missing preference already gives
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: saved preference, then this playlist, then the service, then
     * OFF; the fallbacks run only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * The stored string is the name written by setRepeatMode; valueOf throws
     * IllegalArgumentException if it names no RepeatMode constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Reads the name written by setShuffleMode, defaulting to SEQUENTIAL; an unknown name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * A named preference file that holds the shuffle and repeat modes. The list position goes to
     * the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.miritix.charlottedipanda.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the first row saved by saveListPosition (0 if none) and scrolls there.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisibleItem);
        }
    }

    /**
     * Creates the adapter on first use, or hands the current playlist to the existing one; it then
     * restores the scroll position and handles pending auto-play. It does nothing without a
     * recycler view.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio550175));
        } else {
            TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so a track starts when the service is stopped, or when
                // it is paused on a different playlist. A service paused on this same playlist is
                // left paused.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrackIndex);
                // The index is cleared even when nothing was started, so it is never tried again.
                autoPlayTrackIndex = -1;
            } else {
                // With no pending row-0 request there is nothing more to do.
                if (!autoPlayFirst)
                    return;

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file. maxAgeMs is passed through as
     * MAX_AGE_MILLISECS. Callers pass DateUtils.DAY_IN_MILLIS (one day), or 0 while track
     * info is being restored.
     */
    private void loadPlaylistFile(long maxAgeMs) {
        Intent intent = new Intent("com.miritix.charlottedipanda.Audio550175.PlaylistManager.action.LOAD", null, this,
                Audio550175_PlaylistManager.class);
        intent.putExtra("com.miritix.charlottedipanda.PlaylistManager.extra.FILENAME", "Audio550175_playlist.json");
        intent.putExtra("com.miritix.charlottedipanda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Sets the mode on this screen's playlist and on the service's playlist, redraws the icon,
     * stores the mode and shows an optional toast. SHUFFLE reshuffles this playlist each time it
     * is chosen.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is reshuffled only when sharesShuffleOrder reports it does
                // not share this playlist's order, so one shared order is not shuffled twice.
                boolean sameAsCurrentPlaylist = false;
                if (playlist != null)
                    sameAsCurrentPlaylist = servicePlaylist.sharesShuffleOrder(playlist);
                if (!sameAsCurrentPlaylist)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // commit writes synchronously, so getShuffleMode reads the new value right away.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Same steps as setShuffleMode for repeat: service, playlist, icon, preference, toast. No
     * reshuffle is involved.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name so loadSavedRepeatMode can read it back with valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Builds the control bar and list, restores saved state, and either builds the playlist from
     * resources or asks the playlist manager to load it. The manager's answer comes later through
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio550175_activity_title);

        // The control bar lives in a ViewStub; NO_ID leaves the inflated root with the id set in
        // its own layout rather than the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are cached and all send clicks to onClick, which dispatches on the view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip a relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the value as unset. It holds the id from ResourceHelper.getShareAppNameRes, which
        // is later passed to ResourceHelper.getAppName for the fallback share text.
        if (shareAppNameRes == -1)
            shareAppNameRes = ResourceHelper.getShareAppNameRes(this);

        // Becomes true when a track-info fetch was in progress before recreation; a zero max age
        // is then used for the playlist load.
        boolean mustUpdateTrackInfo = false;

        // Keys here mirror onSaveInstanceState; a missing key gives null, false, 0 or the stated
        // default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            mustUpdateTrackInfo = (pendingTrackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the status text also puts it back in the title view at once.
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            permissionRequestCode = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingPermissionTrack", -1);
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. onServiceConnected or refreshAdapter plays the
            // index once both the service and the playlist are ready. A recreated screen does not
            // play it again.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is not already loading, this screen decides the source. Expandable
        // arrays go to the manager and show the refresh action, while plain arrays become a
        // playlist here and are shown at once.
        if (!Audio550175_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio550175_track_types,
                    R.array.Audio550175_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // One day, unless track info is being restored
                long maxAgeMs = (!showingTrackInfo && !mustUpdateTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0;

                loadPlaylistFile(maxAgeMs);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The folder and playlistId match those in expandPlaylist, so both paths build
                // playlists with the same folder and id.
                builder.path = "Audio550175/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio550175_track_files,
                        R.array.Audio550175_track_titles, R.array.Audio550175_track_descriptions,
                        R.array.Audio550175_track_types);
                resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio550175_track_types,
                        R.array.Audio550175_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio550175_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to derive its colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The Activity keeps each created dialog until removeDialog is called, and onPrepareDialog
     * runs before every show, so contents are filled there rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        final android.support.v7.app.AlertDialog.Builder builder;

        switch (id) {
            case DIALOG_VIEW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);

                // OK and cancel both clear showingTrackInfo so onSaveInstanceState stops recording
                // the dialog as open.
                builder.setPositiveButton(android.R.string.ok, (DialogInterface dialogInterface, int which) -> showingTrackInfo = false);

                builder.setOnCancelListener((DialogInterface dialogInterface) -> showingTrackInfo = false);

                dialog = builder.create();
                break;
            case DIALOG_TRACK_INFO_DOWNLOADING:
                ProgressDialog spinnerDialog = new ProgressDialog(this);
                dialog = spinnerDialog;
                spinnerDialog.setMessage(getString(R.string.getting_track_info));
                spinnerDialog.setIndeterminate(true);

                // Cancelling stops the fetch, forgets the item and removes the dialog so the next
                // request builds a fresh one. This happens only when a task is recorded.
                spinnerDialog.setOnCancelListener((dialogInterface) -> {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_TRACK_INFO_DOWNLOADING);
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * SHUFFLE keeps the current drawable and takes themeColor as an active marker; every other
     * mode sets the plain shuffle drawable with iconColor. The filter is applied once at the end.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton == null)
            return;

        int iconColor = this.iconColor;

        switch (shuffle) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                break;
            case SHUFFLE:
                iconColor = themeColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                break;
        }

        shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * ONE_TRACK gets the repeat-one drawable and ALL_TRACKS the repeat drawable, both in
     * themeColor; OFF and others use the repeat drawable in iconColor. The color filter applied at
     * the end is the one that remains.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon == null)
            return;

        int iconColor = this.iconColor;

        switch (repeat) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                iconColor = themeColor;
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                iconColor = themeColor;
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                break;
        }

        repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Redraws both mode icons from the saved modes or their fallbacks.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Shows share as a toolbar icon when enabled, and keeps the refresh item only when the
     * playlist is expandable. Once the refresh item exists, a spinner asked for earlier is
     * started.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
            refreshMenuItem = menu.findItem(R.id.refresh);
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        if (needRefreshAction) {
            if (progressPending)
                startRefreshSpinner();
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Toolbar and overflow actions. Anything not handled here is passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expanding so refreshAdapter can scroll back to
                // it when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";

                // With a prepared service the text is the service's now-playing text, unless that
                // is the no_track placeholder, followed by a space and the item's uri when it can
                // be shared. Without one, the current row of this playlist is formatted by
                // formatNowPlaying.
                if (audioService != null &&
                        audioService.isPrepared()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 &&
                            !track.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, new Object[] { track });
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatNowPlaying(playlist.getCurrentItem());
                }

                // Nothing to share falls back to the listening_to text with the app name.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, new Object[] { ResourceHelper.getAppName(this, shareAppNameRes) });

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices apply only when a playlist exists; otherwise they fall through to
                // super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Shuffle choices leave handled false, so super also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(serviceIntent);
                }
                handled = true;
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Ticks the submenu entry that matches the current shuffle mode and repeat mode each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores everything onCreate reads back. The pending item is written only when non-null, so a
     * restore without it starts no fetch.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastFailedStreamUri);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is open; otherwise the last stored
        // value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingPermissionType", permissionRequestCode);
        savedInstanceState.putInt("PendingPermissionTrack", pendingItemIndex);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the first fully visible row, the playlist's player state and current index. The
     * position is read back by restoreScrollPosition.
     */
    private void saveListPosition() {
        if (layoutManager == null)
            return;

        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, for example an empty list, so 0 is stored instead.
        if (firstVisibleItem == -1)
            firstVisibleItem = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", firstVisibleItem);
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.playerState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    /**
     * Stops a running info fetch and drops the service reference; the binding itself was already
     * released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Reads the player type, binds the playback and cache services, registers the three local
     * receivers, and draws the control bar. audioService may still hold the reference from an
     * earlier binding until the new connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a bind is pending or done; the PLAYER_TYPE extra is 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startIntent = new Intent("com.miritix.charlottedipanda.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.miritix.charlottedipanda.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with the audio service and unbound in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when absent, so repeated starts never
        // register one twice.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastIntentFilter = new IntentFilter();
            broadcastIntentFilter.addAction("com.miritix.charlottedipanda.broadcast.STATE_CHANGED");
            broadcastIntentFilter.addAction("com.miritix.charlottedipanda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastIntentFilter.addAction("com.miritix.charlottedipanda.broadcast.POSITION_CHANGED");
            broadcastIntentFilter.addAction("com.miritix.charlottedipanda.broadcast.TRACK_CHANGED");
            broadcastIntentFilter.addAction("com.miritix.charlottedipanda.broadcast.ERROR");
            broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastIntentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter broadcastIntentFilter = new IntentFilter();
            broadcastIntentFilter.addAction("com.miritix.charlottedipanda.SetRingtoneService.RINGTONE_SET");
            broadcastIntentFilter.addAction("com.miritix.charlottedipanda.SetRingtoneService.ERROR");
            broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastIntentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.miritix.charlottedipanda.Audio550175.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miritix.charlottedipanda.Audio550175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miritix.charlottedipanda.Audio550175.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miritix.charlottedipanda.Audio550175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miritix.charlottedipanda.Audio550175.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Redraws at once; onServiceConnected redraws again when the binding completes.
        refreshPlaybackUi();
    }

    /**
     * On return to a stopped screen with an expandable playlist, the manager's last status decides
     * the work. EXPANDED runs the expand again, SAVED reloads the file with a one-day age limit,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            ManagerStatus playlistStatus = Audio550175_PlaylistManager.readStatus(this);

            if (playlistStatus == ManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == ManagerStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, then stops the cache sync
     * and undoes bindings and receivers. The released views are looked up again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio550175_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A completed or a pending binding is undone. Both flags are cleared so the next onStart
        // binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache service is bound on every onStart, so it is unbound here without a check.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        audioCacheService = null;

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

        // Nulled so the next lookup finds the views again and progressUpdater stops at its seekBar
        // check.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressPending, so a recreated menu does not restart the spinner.
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dispatches control-bar clicks by view id. Transport buttons go to the service as intents,
     * and shuffle and repeat change the saved modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play) {
            // Play hands this playlist to the service and starts its play action at the playlist's
            // current index, or 0 without a playlist. Nothing happens until the service is known.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                serviceIntent.putExtra("com.miritix.charlottedipanda.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.miritix.charlottedipanda.extra.PLAYER_TYPE", 0);

                startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());

                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());

                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next go to the service. Otherwise
            // only this playlist's cursor moves and the rows are redrawn to show the new current
            // row.
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());

                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());

                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            Playlist.ShuffleMode shuffle = getShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Negative indexes, such as a row with no adapter position, are ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws for any other value;
     * setRingtone uses it for its error toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Moves the playlist cursor, then starts the row through the service. The row is taken from
     * the adapter; with no adapter, no item or no service only the cursor moves.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(itemIndex);

        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(itemIndex) : null;

        if (item == null)
            return;

        if (audioService != null) {
            // The service gets this playlist with no pending play, so only the explicit play
            // intent below starts audio.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPendingPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            serviceIntent.putExtra("com.miritix.charlottedipanda.extra.TRACK_INDEX", itemIndex);

            startService(serviceIntent);

            // Nulling the cached title view makes refreshPlaybackUi write the new track's title
            // instead of keeping the old one.
            trackTitleView = null;

            // When the service is not bound yet, the play intent is reused to bind, and
            // onServiceConnected redraws the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * color -1 means derive themeColor from the toolbar theme's primary text color, and any other
     * value is used as is. iconColor is the theme's secondary text color, with themeColor passed
     * along as the fallback. Main controls and times get themeColor and mode icons iconColor.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
        } else {
            themeColor = color;
        }

        iconColor = themeColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme), themeColor);

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(themeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(themeColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(themeColor);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone has telephony. Each failure ends in a toast. It
     * then passes the item, the playlist folder and the type to SetRingtoneService.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        // An invalid index leaves item null, which reaches the could-not-get-item toast below.
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex))
                item = playlist.getItem(itemIndex);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.miritix.charlottedipanda.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.miritix.charlottedipanda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.miritix.charlottedipanda.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Builds the row's long-press menu; every entry carries the row index as its item id. Invalid
     * rows and a missing playlist produce no entries.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int touchedItemIndex) {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(touchedItemIndex))
            return;

        AudioItem item = playlist.getItem(touchedItemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_TRACK_INFO_ID, touchedItemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices with telephony, matching the check in setRingtone.
        if (ringtoneEnabled && hasTelephony())
            menu.add(CONTEXT_RINGTONE_ID, touchedItemIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationSoundEnabled)
            menu.add(CONTEXT_NOTIFICATION_SOUND_ID, touchedItemIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmSoundEnabled)
            menu.add(CONTEXT_ALARM_SOUND_ID, touchedItemIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(CONTEXT_SHARE_ID, touchedItemIndex, 0, R.string.audio_context_menu_share);
        menu.add(CONTEXT_PLAY_ID, touchedItemIndex, 0, R.string.audio_context_menu_play);
        // Only remote files are downloaded; pause, stop and restart act on the current track only.
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            menu.add(CONTEXT_DOWNLOAD_AND_PLAY_ID, touchedItemIndex, 0, R.string.audio_context_menu_download_and_play);
            menu.add(CONTEXT_DOWNLOAD_ID, touchedItemIndex, 0, R.string.audio_context_menu_download);
            if (audioCacheService != null)
                menu.add(CONTEXT_CANCEL_DOWNLOAD_ID, touchedItemIndex, 0, R.string.audio_context_menu_cancel_download);
            menu.add(CONTEXT_DELETE_DOWNLOAD_ID, touchedItemIndex, 0, R.string.audio_context_menu_delete_download);
        }
        // Pause, stop and restart appear only for the current row of the playlist the service is
        // playing.
        if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(touchedItemIndex)) {
            menu.add(CONTEXT_PAUSE_ID, touchedItemIndex, 0, R.string.audio_context_menu_pause);
            menu.add(CONTEXT_STOP_ID, touchedItemIndex, 0, R.string.audio_context_menu_stop);
            menu.add(CONTEXT_RESTART_ID, touchedItemIndex, 0, R.string.audio_context_menu_restart);
        }
    }

    /**
     * From Android 6.0 writing system settings needs an explicit grant checked with
     * Settings.System.canWrite; earlier versions need none.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Routes context-menu choices by group id, using the item id as the row index. An item id of
     * -1 is not a row action and goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case CONTEXT_RINGTONE_ID:
                // The three sound types first need write-settings access, then storage permission.
                // Without the first, the flow continues in onActivityResult after the settings
                // screen.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        handleStoragePermission(PERMISSION_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(PERMISSION_RINGTONE, index);
                }
                break;
            case CONTEXT_NOTIFICATION_SOUND_ID:
                if (notificationSoundEnabled) {
                    if (canWriteSettings())
                        handleStoragePermission(PERMISSION_NOTIFICATION_SOUND, index);
                    else
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND, index);
                }
                break;
            case CONTEXT_ALARM_SOUND_ID:
                if (alarmSoundEnabled) {
                    if (canWriteSettings())
                        handleStoragePermission(PERMISSION_ALARM_SOUND, index);
                    else
                        requestWriteSettingsPermission(PERMISSION_ALARM_SOUND, index);
                }
                break;
            case CONTEXT_SHARE_ID: {
                Intent shareIntent = null;

                // Shares formatNowPlaying text for the chosen row, falling back to the app name;
                // each failure has its own toast.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem nowPlayingItem = playlist.getItem(index);
                        if (nowPlayingItem != null) {
                            String shareText = formatNowPlaying(nowPlayingItem);

                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, ResourceHelper.getAppName(this, shareAppNameRes));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            }
            case CONTEXT_TRACK_INFO_ID: {
                // Stores the row and opens the spinner dialog; onPrepareDialog starts the actual
                // fetch.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        pendingTrackInfoItem = selectedItem;
                        showDialog(DIALOG_TRACK_INFO_DOWNLOADING);
                    }
                }
                break;
            }
            // Builds a play intent for the row, wraps it in a PendingIntent and gives it to the
            // cache service with the download. It goes straight to the bound service when
            // available, otherwise as a DOWNLOAD start intent.
            case CONTEXT_DOWNLOAD_AND_PLAY_ID: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents that match by intent and code are reused, and extras are
                        // not part of the match, so equal codes could hand back an earlier one
                        // with stale extras.
                        int requestCode = IdGenerator.next();
                        Playlist playlistCopy = playlist;

                        String title = selectedItem.title;

                        Intent playIntent = new Intent("com.miritix.charlottedipanda.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.miritix.charlottedipanda.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.miritix.charlottedipanda.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null)
                            playIntent.putExtra("com.miritix.charlottedipanda.extra.PLAYLIST_ID", playlistCopy.playlistId);
                        playIntent.putExtra("com.miritix.charlottedipanda.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio550175_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.miritix.charlottedipanda.extra.TITLE", title);

                        // A PendingIntent that loads this screen's playlist file is nested in the
                        // play intent, together with the playlist id and the manager's action
                        // prefix.
                        Intent playlistLoadIntent = Audio550175_PlaylistManager.createLoadIntent(this,
                                "Audio550175_playlist.json");
                        PendingIntent playlistPendingIntent = PendingIntent.getService(this,
                                IdGenerator.next(), playlistLoadIntent, 0);
                        playIntent.putExtra("com.miritix.charlottedipanda.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true,
                                        pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.miritix.charlottedipanda.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.miritix.charlottedipanda.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.miritix.charlottedipanda.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.miritix.charlottedipanda.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Downloads without playing; rows that are not downloadable or are live streams are
            // skipped.
            case CONTEXT_DOWNLOAD_ID: {
                if (playlist == null)
                    break;

                AudioItem rowItem = playlist.getItem(index);
                if (rowItem == null || !rowItem.isDownloadable() || rowItem.type.isLiveStream())
                    break;

                if (audioCacheService != null) {
                    audioCacheService.downloadItem(rowItem.uri);
                } else {
                    Intent cacheIntent = new Intent("com.miritix.charlottedipanda.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.miritix.charlottedipanda.extra.FROM_URI", rowItem.uri);
                    cacheIntent.putExtra("com.miritix.charlottedipanda.extra.AUTOPLAY", false);

                    startService(cacheIntent);
                }
                break;
            }
            // Cancelling works only through the bound cache service.
            case CONTEXT_CANCEL_DOWNLOAD_ID: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                        audioCacheService.cancelDownload(selectedItem.uri);
                }
                break;
            }
            case CONTEXT_PLAY_ID:
            case CONTEXT_PLAY_ALT_ID:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // The service must still play this playlist at this row; the menu may have been built
            // before the track changed.
            case CONTEXT_PAUSE_ID:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_STOP_ID:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track this seeks to 0 and zeroes the cached size for its uri. For
            // any other row it only zeroes the size, and only when the cache service is bound.
            // Rows are redrawn when either happened.
            case CONTEXT_RESTART_ID: {
                if (audioService == null || playlist == null)
                    break;

                boolean valid = false;

                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null)
                        audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                    valid = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                    valid = true;
                }

                if (valid) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                break;
            }
            // Deletes the cached copy through the bound service, or through a DELETE start intent
            // when the service is not bound.
            case CONTEXT_DELETE_DOWNLOAD_ID: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selected.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.miritix.charlottedipanda.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.miritix.charlottedipanda.extra.FROM_URI", selected.uri);

                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every listed group counts as handled, even when its checks skipped the action.
        return true;
    }

    /**
     * Runs before each dialog show. The info dialog is filled from the trackInfo fields, and the
     * spinner dialog starts the fetch that will later fill them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_VIEW_TRACK_INFO) {
            // Skipped while the dialog is not marked as showing or its view has not been inflated.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Each of artist, album, year, stream info and description shows its heading, line and
            // text only when its value is non-empty, and hides all three otherwise.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    ScrollView view = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (view != null) {
                        // Posted so the scroll runs after the new text is laid out;
                        // trackInfoScrollY is 0 for a fresh dialog or the saved offset after
                        // recreation.
                        view.post(() -> view.scrollTo(0, trackInfoScrollY));
                    }
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        } else if (id == DIALOG_TRACK_INFO_DOWNLOADING) {
            final AudioItem item = pendingTrackInfoItem;
            // With no item there is nothing to fetch. The removal is posted so it runs after the
            // show that is in progress.
            if (item == null) {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_DOWNLOADING);
                        }
                    });
                }
                return;
            }

            // Live stream info is fetched only for a uri that differs from lastFailedStreamUri. A matching
            // uri shows the dialog at once with an empty result.
            if (item.type.isLiveStream()) {
                // Live streams are read by TrackLoader. The task is kept in trackInfoTask so
                // cancelling the dialog or onDestroy can stop it.
                if (isNotLastFailedStream(item.uri)) {
                    pendingTrackInfoItem = item;

                    TrackLoader loader = new TrackLoader(new Audio550175_TrackLoadListener(this, item));

                    trackInfoTask = loader;
                    loader.execute(item.uri);
                    return;
                }

                showTrackInfo(item, TrackResult.empty());
                return;
            }

            pendingTrackInfoItem = item;

            // The callback receives the result for asset files and for other uris alike.
            TrackCallback callback = new Audio550175_TrackInfoCallback(this, item);

            if (item.isAssetFile()) {
                AssetMetadataTask assetTask = new AssetMetadataTask(callback);

                trackInfoTask = assetTask;

                try {
                    String itemPath = item.uri;
                    // A restored dialog is prepared before the playlist is back: the screen's folder is used.
                    String parentPath = playlist != null ? playlist.folder : "Audio550175/playlist_2";

                    // The item uri is taken relative to the folder: folder
                    // "Audio550175/playlist_2" and uri "a.mp3" open
                    // "Audio550175/playlist_2/a.mp3". An empty folder leaves the uri unchanged.
                    if (parentPath != null && !"".equals(parentPath))
                        itemPath = parentPath + "/" + itemPath;

                    assetTask.execute(getAssets().openFd(itemPath));
                } catch (IOException e) {
                    e.printStackTrace();

                    trackInfoTask = null;

                    pendingTrackInfoItem = null;

                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_DOWNLOADING);
                                Toast.makeText(Audio550175.this,
                                        R.string.track_info_could_not_be_downloaded,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            } else {
                // Anything that is neither a live stream nor an asset is fetched from its uri by
                // StreamTrackInfoTask.
                StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);

                trackInfoTask = streamTask;
                streamTask.execute(item.uri);
            }
        }
    }

    /**
     * A null uri returns false, so such a live stream skips the fetch and shows an empty result.
     */
    private boolean isNotLastFailedStream(String uri) {
        return uri != null && !uri.equals(lastFailedStreamUri);
    }

    /**
     * Called with a fetch result. It clears the fetch state at once and posts the dialog swap to
     * the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters: the spinner goes first, fields are filled, the scroll is
                    // reset, and showingTrackInfo is set before showDialog because onPrepareDialog
                    // skips filling while it is false.
                    removeDialog(DIALOG_TRACK_INFO_DOWNLOADING);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_VIEW_TRACK_INFO);
                    isNotLastFailedStream(item.uri);
                }
            });
        }
    }

    /**
     * A result other than TrackResult.empty() (compared by reference) adds the song title under
     * the item title and builds stream-info lines. Artist, album and year are always emptied, so
     * their sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackResult result) {
        String streamInfo;

        if (result != null && result != TrackResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Title "Station" with song "Live Set" becomes "Station", two line separators, then
            // "Live Set"; an empty song title leaves just the item title.
            trackInfoTitle = (result.getSongTitle().length() > 0) ?
                    item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            // Five lines: online or offline (status 0 is offline), current and unique listeners,
            // peak, maximum, and bitrate.
            streamInfo = new StringBuilder()
                    .append(getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            streamInfo = "";
        }

        trackInfoShoutcast = streamInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Records the pending request and asks before opening the system write-settings screen for
     * this package. The answer arrives in onActivityResult; a negative answer or a cancel clears
     * the pending values.
     */
    private void requestWriteSettingsPermission(int permissionType, int itemIndex) {
        permissionRequestCode = permissionType;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), (dialog, which) -> {
            // showConfirmDialog sends both buttons to this listener, so which tells them apart.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.miritix.charlottedipanda"));
                    startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
            }
        }, (dialog) -> {
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        });
    }

    /**
     * Records the pending request, then either asks for storage permission (with a rationale
     * dialog when Android suggests one) or, if already granted, sets the sound now. The permission
     * type is the request code.
     */
    private void handleStoragePermission(int permissionRequestCode, int itemIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio550175.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    Audio550175.this.permissionRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio550175.this.permissionRequestCode = -1;
                            Audio550175.this.pendingItemIndex = -1;
                            break;
                    }
                }, (dialog) -> {
                    Audio550175.this.permissionRequestCode = -1;
                    Audio550175.this.pendingItemIndex = -1;
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            // Permission already held: the sound is set and the pending values are cleared.
            switch (permissionRequestCode) {
                case PERMISSION_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION_SOUND:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM_SOUND:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Finishes a storage request by its code. A denied or empty result sets nothing, and an empty
     * array means the request was interrupted. The pending values are cleared for every code,
     * including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Back from the write-settings screen, access is checked again. If granted and a request is
     * still pending, the storage step follows; otherwise the pending values are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1)
                    handleStoragePermission(permissionRequestCode, pendingItemIndex);
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service when it plays this playlist,
     * or resets them otherwise. It does nothing if the layout has no seek bar.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        boolean playingSelected = (audioService != null && isPlayingCurrentPlaylist());

        if (playingSelected) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                // The seek bar's range is the track duration, so progress values are positions in
                // the same units.
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when the view was released, no title was set yet, or
                // the placeholder shows, so a title already shown stays.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getCurrentPosition();
                // A position or duration of -1 is shown as 0 and "0:00".
                seekBar.setProgress((position != -1) ? position : 0);
                setCurrentTimeText((position != -1) ? TimeFormat.format(position) : "0:00");

                int duration = audioService.getDuration();
                setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");

                // While playing, progressUpdater starts its one-second updates.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000 /* one second */);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service still plays this playlist;
                    // the time label follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else  {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the refresh item with a progress view. If the menu has not been built yet it
     * records progressPending so onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        progressPending = false;
    }

    /**
     * Updates the seek bar and current time, then posts itself again one second later while the
     * service is playing. It stops when the service or seek bar is gone or playback stops.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int currentPosition = audioService.getCurrentPosition();

            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormat.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000 /* one second */);
            }
        }
    };

    /**
     * These setters look up their view once and then reuse it; a missing view is skipped silently.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * statusText is updated even when the view is missing, so the text survives in
     * onSaveInstanceState.
     */
    private void setTrackTitle(String s) {
        statusText = s;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * After stopping, the label is made visible in case the last tick hid it; nothing happens
     * before the time view has been found.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the pause button only while playing this screen's playlist, and the play button
     * otherwise, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean ready = (playing && isPlayingCurrentPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (ready)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (ready)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds "title (album, artist, shoutcast)" with only the non-empty parts, then adds the uri
     * when shareable, and wraps the result in listening_to.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        String name = null;
        String album = null;
        String artist = null;
        String shoutcast = null;

        if (item != null) {
            name = item.title;
            if (name != null && name.length() > 0) {
                album = item.album;
                artist = item.artist;
                shoutcast = item.shoutcast;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);

                // Title "Song", album "Best", artist "Band", no stream info gives "Song (Best,
                // Band)"; with none of the three the parentheses are left out.
                nowPlaying = name;
                if (hasAlbum || hasArtist || hasShoutcast) {
                    nowPlaying += " (";

                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist)
                            nowPlaying += ", " + artist;
                        if (hasShoutcast)
                            nowPlaying += ", " + shoutcast;
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasShoutcast)
                            nowPlaying += ", " + shoutcast;
                    } else if (hasShoutcast) {
                        nowPlaying += shoutcast;
                    }

                    nowPlaying += ")";
                }

                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            } else {
                // An item without a title is described by its uri alone.
                name = item.uri;
                if (name != null && name.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, new Object[] { nowPlaying });
    }

    /**
     * Both buttons use okListener, which must tell them apart by which; back or touching outside
     * goes to cancelListener.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(prompt)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);

        alertDialogBuilder.create().show();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // -1 means no swatch color, so the background stays unchanged; titleColor still goes to
        // applyToolbarTheme, where -1 means theme colors.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(titleColor);
    }

    /**
     * Applies playback broadcasts to the control bar and list. All of them are ignored unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.miritix.charlottedipanda.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra(
                        "com.miritix.charlottedipanda.extra.STATE");
                intent.getIntExtra("com.miritix.charlottedipanda.extra.PLAYER_TYPE", 0);
                // valueOf needs the state name of a PlayerState constant; a missing or unknown
                // name throws.
                AudioService.PlayerState playerState =
                        AudioService.PlayerState.valueOf(stateValue);

                switch (playerState) {
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop the title is cleared, unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // A full refresh also restarts progressUpdater for the new playback.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Preparing already shows the pause button, so a tap during loading can
                        // pause.
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so each row's play state stays in step.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.miritix.charlottedipanda.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.miritix.charlottedipanda.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.miritix.charlottedipanda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.miritix.charlottedipanda.extra.NOW_PLAYING_TEXT");
                String text;
                // Empty text shows the placeholder. Text arriving after a stop is blanked while a
                // real title is shown, which keeps the cleared title from the Stopped case.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    text = nowPlayingText;
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.miritix.charlottedipanda.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.miritix.charlottedipanda.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.miritix.charlottedipanda.extra.ERROR_MESSAGE");
                // Service errors are shown in the title area and stored as statusText.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.miritix.charlottedipanda.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.miritix.charlottedipanda.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded playlist replaces this one, a
     * missing file triggers an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.miritix.charlottedipanda.Audio550175.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist changes. It is true when the service exists and
                // either has no playlist or plays one matching the current playlist: no service
                // gives false, and a service without a playlist gives true.
                boolean wasPlaying = !(audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)));

                // The saved modes are read before the swap and then applied to the new playlist,
                // so a loaded file does not override the user's choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio550175_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service keeps its current track in the new playlist before the adapter
                    // is given it.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIcons();

                    // Hands the loaded playlist, with the modes just applied, back to the manager
                    // to save.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    // A paused track of this playlist blinks again after the swap.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlayerState playerState = audioService.getPlayerState();
                        if (playerState == AudioService.PlayerState.Paused)
                            startBlinking();
                    }
                }
            } else if ("com.miritix.charlottedipanda.Audio550175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.miritix.charlottedipanda.Audio550175.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean wasPlaying = !(audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio550175_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIcons();

                    // The expand path does not save here because expandPlaylist asks the manager
                    // to save after expanding.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.miritix.charlottedipanda.Audio550175.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.miritix.charlottedipanda.Audio550175.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Broadcasts without a status are ignored. A status that is present must name a
                // ManagerStatus constant, or valueOf throws.
                String status = intent.getStringExtra("com.miritix.charlottedipanda.PlaylistManager.extra.STATUS");
                if (status == null)
                    return;

                switch (ManagerStatus.valueOf(status)) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Keeps the service's current track when it is playing an equivalent playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers set the playlist field to newPlaylist before calling, so both names refer to the
        // same object here.
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // prepareComparison is called before the comparisons below.
            Playlist.prepareComparison();
            if (!servicePlaylist.isIdenticalTo(playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist))
                    return;

                // The service's index is kept when it still points at the item being played.
                // Otherwise the item is looked up in newPlaylist first as an item, then by uri; an
                // index outside the list leaves the current index unchanged.
                int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                if (servicePlaylistIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(servicePlaylistIndex),
                        audioService.getCurrentItem())) {
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        servicePlaylistIndex = newPlaylist.indexOf(nowPlayingItem);
                        if (servicePlaylistIndex == -1)
                            servicePlaylistIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                    } else {
                        servicePlaylistIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(servicePlaylistIndex))
                    newPlaylist.setCurrentIndex(servicePlaylistIndex);
            }
            // The new playlist takes on the service's player state so rows show the right play
            // state.
            newPlaylist.playerState = audioService.getPlayerState();
        }
        // When a service playlist exists but is not equivalent, the method returned above and the
        // service keeps its own.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Gives the manager an empty playlist with this screen's folder, modes and id, then asks it to
     * fill it from the four resource arrays and save the result to the JSON file. The spinner runs
     * until PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.miritix.charlottedipanda.Audio550175.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio550175_PlaylistManager.class);
        Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);
        plBuilder.path = "Audio550175/playlist_2";
        plBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        plBuilder.shuffleMode = getShuffleMode();
        plBuilder.repeatMode = getRepeatMode();
        plBuilder.playlistId = getClass().getName();
        Audio550175_PlaylistManager.setCurrentPlaylist(plBuilder.build());
        expandIntent.putExtra("com.miritix.charlottedipanda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio550175_track_files);
        expandIntent.putExtra("com.miritix.charlottedipanda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio550175_track_titles);
        expandIntent.putExtra("com.miritix.charlottedipanda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio550175_track_descriptions);
        expandIntent.putExtra("com.miritix.charlottedipanda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio550175_track_types);
        expandIntent.putExtra("com.miritix.charlottedipanda.PlaylistManager.extra.FILENAME", "Audio550175_playlist.json");
        expandIntent.putExtra("com.miritix.charlottedipanda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshSpinner();
    }

    /**
     * The manager reads the playlist to save from its static current playlist, so it is set before
     * the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.miritix.charlottedipanda.Audio550175.PlaylistManager.action.SAVE", null,
                this, Audio550175_PlaylistManager.class);
        saveIntent.putExtra("com.miritix.charlottedipanda.PlaylistManager.extra.FILENAME", "Audio550175_playlist.json");
        Audio550175_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * True only when the service exists and plays a playlist equivalent to this screen's, as
     * judged by isSameAs.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * A cached copy counts only when the cache service is bound, the name is non-empty and the
     * file exists at the service's path.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Reconciles cache entries for every row with the real file and playback state on a background
     * thread, and returns whether anything changed. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio550175 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Needs both a playlist and a bound cache service; Wi-Fi and connection state are read
            // once for the whole pass.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean onWifi = NetworkChecker.isWifi();
                boolean connected = NetworkChecker.isConnected();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in, so no
                    // row counts as now playing.
                    AudioItem nowPlayingItem = playingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        boolean nowPlaying = item.isSameAs(nowPlayingItem);

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.complete) {
                                // A complete item stays complete only on Wi-Fi with its file on
                                // disk. In every other case the flag is cleared.
                                if (!(onWifi && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemComplete(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (onWifi && activity.isCachedFilePresent(cacheItem.fileName))
                                    activity.audioCacheService.setItemComplete(url, true);
                                else
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            // With a network connection, queued remote non-live items are started. A
                            // row left in PLAYING or STREAMING that is not the track now playing
                            // from this playlist is set to STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.downloadItem(item.uri);
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!playingThisPlaylist || !nowPlaying)) {
                                activity.audioCacheService.setItemState(url,
                                        CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Only the row now playing from this playlist goes on to get a playback
                        // state.
                        if (!playingThisPlaylist || !nowPlaying)
                            continue;

                        // The playing row is marked STREAMING or PLAYING depending on how the
                        // service plays it, or PAUSED; other service states leave it unchanged.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming())
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                            else
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the complete and downloaded checks run; queue and
                    // playback states are left alone.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        if (!activity.audioCacheService.hasItem(url))
                            continue;

                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        if (cacheItem.complete) {
                            if (onWifi && activity.isCachedFilePresent(cacheItem.fileName))
                                continue;
                            activity.audioCacheService.setItemComplete(url, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            if (onWifi && activity.isCachedFilePresent(cacheItem.fileName))
                                activity.audioCacheService.setItemComplete(url, true);
                            else
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground decides whether the rows are redrawn; nothing is
            // redrawn after a cancel or when nothing changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
