/*
 * Plays the tracks of a shared Playlist through one MediaPlayer at a time and reports every change
 * as a local broadcast. Commands arrive as started intents with the PLAY, PAUSE, STOP, PREV and
 * NEXT actions, while bound screens read state and call setters directly. A PLAY for a list the
 * service does not hold sends the given PendingIntent so that a manager loads that list. The
 * manager's hook onPlaylistLoaded then moves to the main thread, adopts the list and plays
 * startIndex. startTrack always releases the old player first, and its listeners advance through
 * the playlist or stop the service.
 */
package com.miritix.charlottedipanda;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the screens' shared Playlist with a MediaPlayer. The screens bind it to read its state and
 * start it with the PLAY, PAUSE, STOP, PREV and NEXT actions; it answers with local broadcasts.
 */
public class AudioService extends Service {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.miritix.charlottedipanda.audio.action.";
    private static final String BROADCAST_PREFIX = "com.miritix.charlottedipanda.broadcast.";
    private static final String EXTRA_PREFIX = "com.miritix.charlottedipanda.extra.";

    /** The running service, for the managers' hooks, which run on their worker threads. */
    private static volatile AudioService instance;

    /** Index the service would start from; the screens reset it to 0 on every hand-off. */
    public int startIndex;

    /**
     * Hooks called on managers' worker threads post to this main-thread handler, so pendingPlay,
     * the playlist and the player are changed on the thread where onStartCommand runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This is the same instance the screen shows, so moving its cursor here moves the screen's
     * cursor too.
     */
    private Playlist playlist;
    /** Set while a download-and-play waits for the manager to load the playlist pendingId. */
    private boolean pendingPlay;
    /**
     * The id from the last PLAY that asked for a load; only a playlist with this id ends the wait.
     */
    private String pendingId;
    /**
     * Starts as Stopped; setState is the only writer, and it copies each value into
     * playlist.playerState.
     */
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    /** The track the player holds. */
    private AudioItem track;
    /**
     * Set in onPrepared and cleared by releasePlayer; position, duration and seekTo read the
     * player only while it is true.
     */
    private boolean prepared;
    /**
     * Set only when the data source is the network address itself, not an asset or a cached file.
     */
    private boolean streaming;

    /** A manager loaded a playlist: the one a download-and-play waits for is played. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // The static field is read once, so an onDestroy between the check and the post cannot
        // null the service the Runnable uses.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Loads of other lists are ignored, and so are loads after the wait was
                    // cleared by setPendingPlay(false) or a failed send. pendingPlay is reset
                    // first, so a second load of the same id does not restart playback.
                    if (service.pendingPlay && playlist.playlistId != null
                            && playlist.playlistId.equals(service.pendingId)) {
                        service.pendingPlay = false;
                        service.setPlaylist(playlist);
                        service.play(service.startIndex);
                    }
                }
            });
        }
    }

    /** A manager expanded a playlist: a download-and-play that waits for it plays it, as after a load. */
    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so the static hooks can reach the service from the first command on; onDestroy
        // clears it after releasing the player.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Without the extra the index falls back to startIndex, e.g. 0 after a screen's
            // hand-off.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", startIndex);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A download-and-play for a list the service does not hold asks the manager to load it.
            if (playlistId != null && (playlist == null || ! playlistId.equals(playlist.playlistId))) {
                // Without a load intent the request is dropped: nothing plays and no wait is set.
                PendingIntent load = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (load != null) {
                    // The index is kept in startIndex because onPlaylistLoaded plays startIndex
                    // once the list arrives.
                    pendingId = playlistId;
                    startIndex = index;
                    pendingPlay = true;
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled PendingIntent will never deliver the list, so the wait is
                        // dropped.
                        pendingPlay = false;
                    }
                }
            } else {
                // Here the list is already held, or no id was given; play() falls back to
                // startIndex for an index outside the list.
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // A PAUSE in any other state, such as Preparing, is ignored.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // moveToPrevious moves the shared cursor first and startTrack then plays whatever is
            // current; at the start of a list that does not wrap, nothing changes.
            if (playlist != null && playlist.moveToPrevious())
                startTrack(playlist.getCurrentItem());
        } else if (getNextAction().equals(action)) {
            // MANUAL makes ONE_TRACK skip ahead like the other modes; at the end of a list without
            // ALL_TRACKS the current track keeps playing.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
                startTrack(playlist.getCurrentItem());
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /** Plays the track at index (startIndex when index is not in the list); the paused track resumes. */
    private void play(int index) {
        if (playlist == null)
            return;
        // E.g. with 3 items, index 5 and startIndex 0, track 0 plays; when startIndex is out of
        // range too, getItem gives null and nothing happens.
        if (! playlist.isValidIndex(index))
            index = startIndex;
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        // The cursor moves before the comparison, so the screen marks the requested row even when
        // playback just carries on.
        playlist.setCurrentIndex(index);
        // A Preparing or Playing player of the same track is left alone, so pressing play twice
        // does not restart it.
        if (player != null && AudioItem.isSameTrack(item, track)) {
            // The same track keeps playing or preparing.
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
        } else {
            startTrack(item);
        }
    }

    /**
     * Prepares a new player for item: a bundled asset from the playlist's folder, a completed
     * download from its cached file, anything else over the network.
     */
    private void startTrack(AudioItem item) {
        // Also clears track, prepared and streaming, so no state from the old player carries over
        // to the new track.
        releasePlayer();
        if (item == null) {
            stop();
            return;
        }
        track = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // prepared is set before the Playing broadcast, so a receiver asking for the
                // duration gets a real value, not -1.
                prepared = true;
                mp.start();
                setState(PlayerState.Playing);
            }
        });
        // Under ONE_TRACK, advance keeps the index, so the same track starts again with a fresh
        // player; past the end of a non-repeating list the service stops.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The playlist applies the repeat and shuffle modes.
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
                    startTrack(playlist.getCurrentItem());
                else
                    stop();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // fail() reads the field, which names the track this player holds; returning true
                // tells MediaPlayer the error was handled, so the completion listener is not also
                // called.
                fail(track);
                return true;
            }
        });
        // When getCache gives null, every track that is not an asset plays from its network
        // address.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        try {
            if (item.isAssetFile()) {
                String folder = playlist != null ? playlist.folder : null;
                // E.g. folder "Songs" and uri "a.mp3" open "Songs/a.mp3"; with a null or empty
                // folder the uri is the whole asset path.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                // openFd works only for assets stored uncompressed; a compressed one throws and is
                // reported through fail().
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else if (cache != null && cache.isDownloaded(item.uri)) {
                // A finished download plays from its cached file, so streaming stays false.
                player.setDataSource(cache.getItemPath(item.uri));
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
        } catch (IOException | IllegalArgumentException e) {
            // A missing asset or a bad address ends here: the service stops and an ERROR broadcast
            // names the track.
            fail(item);
            return;
        }
        // Preparing and the track broadcasts go out before prepareAsync, so screens show the new
        // title while the player buffers; onPrepared later moves the state to Playing.
        setState(PlayerState.Preparing);
        send(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        send(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        player.prepareAsync();
    }

    private void stop() {
        // The player is released before the state changes, so a receiver of STATE_CHANGED that
        // asks isPrepared or getDuration gets the stopped values.
        releasePlayer();
        setState(PlayerState.Stopped);
        // stopSelf ends only the started state; a service still bound by a screen stays alive
        // until it is unbound.
        stopSelf();
    }

    /** Stops, then reports that item could not be played. */
    private void fail(AudioItem item) {
        stop();
        // The message is sent after stop(), so receivers see Stopped before the error; a null item
        // gives an empty title.
        send(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play, item != null ? item.title : "")));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        track = null;
        prepared = false;
        streaming = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The shared playlist holds a copy of the state, so a screen can read it from its own
        // list.
        if (playlist != null)
            playlist.playerState = newState;
        send(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
    }

    private void send(Intent intent) {
        // An intent matches a filter only when the filter lists each of the intent's categories,
        // so receivers must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The shared list; null or empty while the service is idle. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /** Shares the screen's list; its playerState follows the service's. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null)
            playlist.playerState = state;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public void setPendingPlay(boolean pending) {
        pendingPlay = pending;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True while the track comes over the network rather than from an asset or a download. */
    public boolean isStreaming() {
        // releasePlayer clears both the player and the flag, so a stopped service is never
        // streaming.
        return player != null && streaming;
    }

    public boolean isPrepared() {
        return player != null && prepared;
    }

    /** In ms; -1 when unknown. */
    public int getCurrentPosition() {
        // E.g. while Preparing this is -1, as onPrepared has not yet set prepared.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when unknown. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            // A seek before preparation is dropped without a broadcast.
            send(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis));
        }
    }

    /** The current title with album and artist in parentheses when known, e.g. "Song (Live, Band)". */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null)
            return getString(R.string.no_track);
        // An empty album counts as absent: album "" with artist "Band" gives "Song (Band)", and
        // with neither the title stands alone.
        String details = item.album != null ? item.album : "";
        if (item.artist != null && item.artist.length() > 0)
            details = details.length() > 0 ? details + ", " + item.artist : item.artist;
        // A null title becomes "", so a track with only the album "Live" shows " (Live)".
        String title = item.title != null ? item.title : "";
        return details.length() > 0 ? title + " (" + details + ")" : title;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // With no playlist the mode is dropped, and getRepeatMode then answers OFF.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service, through which a screen calls the
        // public methods.
        return new ServiceBinder<AudioService>(this);
    }
}
