/*
 * Drives AudioService the way the screens do. setUp registers every source of the playlist with
 * Robolectric's MediaPlayer, builds the Music screen's playlist and binds the service. Each test
 * then sends actions through command and reads the recorded broadcasts and the service's getters.
 * states() turns the record into the sequence of player states and empties it, so each check sees
 * only what followed the previous one.
 */
package com.miritix.charlottedipanda;

import static com.miritix.charlottedipanda.TestDevice.idle;
import static com.miritix.charlottedipanda.TestDevice.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The playback service with the Music screen's playlist. Robolectric's MediaPlayer plays the
 * sources registered here; every track lasts one second.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefixes to which the tests append a name to form intent actions, broadcast actions and
     * extra keys.
     */
    private static final String ACTION = "com.miritix.charlottedipanda.audio.action.";
    private static final String BROADCAST = "com.miritix.charlottedipanda.broadcast.";
    private static final String EXTRA = "com.miritix.charlottedipanda.extra.";
    /**
     * The remote file and the live stream the playlist names; setUp registers both as playable
     * sources.
     */
    private static final String REMOTE = "http://localhost:8765/music/night.wav";
    private static final String LIVE = "http://localhost:8765/live";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts with these five actions, in the order sent; tests read them by index, and
     * states() clears them.
     */
    private final List<Intent> broadcasts = record(BROADCAST, "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
            "POSITION_CHANGED", "TRACK_CHANGED", "ERROR");
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        TestDevice.registerBundledTracks("Audio550171");
        register(DataSource.toDataSource(REMOTE));
        register(DataSource.toDataSource(LIVE));
        playlist = buildPlaylist();
        // Bound the way the screens bind it.
        Intent start = new Intent(ACTION + "START", null, app, AudioService.class);
        // Going through onBind, as the screens do, yields the instance held by the binder's
        // serviceRef.
        service = (AudioService) ((ServiceBinder) Robolectric.buildService(AudioService.class, start).create()
                .get().onBind(start)).serviceRef.get();
    }

    @After
    public void tearDown() {
        // The cache registry is static, so a map registered by one test would otherwise still be
        // found by the next.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private static void register(DataSource source) {
        // MediaInfo(1000, 0) is a duration of 1000 ms and no preparation delay, so a source
        // prepares at once and ends after one second of looper time.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** As the screen builds it: three bundled tracks, a remote file and a live stream. */
    private Playlist buildPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio550171/playlist_0";
        // The file, title, description and type arrays give the five items: 0 Morning, 1 Noon, 2
        // Evening, 3 Night, 4 Live radio.
        builder = builder.withResources(app, R.array.Audio550171_track_files, R.array.Audio550171_track_titles,
                R.array.Audio550171_track_descriptions, R.array.Audio550171_track_types);
        // The id that onPlaylistLoaded compares, so a waiting service takes up only this screen's
        // list.
        builder.playlistId = Audio550171.class.getName();
        return builder.build();
    }

    /** Sends an action as the screens do, with a track index unless it is -1, and lets the looper run. */
    private void command(String action, int index) {
        Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
        if (index != -1)
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        // Calling onStartCommand directly stands in for the system's delivery; flags 0 and start
        // id 1 are plain values.
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    /** The STATE extras broadcast since the last call. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts)
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction()))
                states.add(intent.getStringExtra(EXTRA + "STATE"));
        // Clears every recorded broadcast, not just state changes, so a later get(0) counts from
        // here.
        broadcasts.clear();
        return states;
    }

    private String currentTitle() {
        return service.getCurrentItem().title;
    }

    @Test
    public void playsBundledTracksFromTheirFolderAndRemoteTracksOverTheNetwork() {
        service.setPlaylist(playlist);
        command("PLAY", 1);
        assertEquals("Noon", currentTitle());
        // After PLAY, the track change is the second broadcast and the now-playing text, carrying
        // the title, is the third.
        assertTrue(broadcasts.get(1).getAction().endsWith("TRACK_CHANGED"));
        assertEquals("Noon", broadcasts.get(2).getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals(1000, service.getDuration());
        idle(400);
        // 400 ms of looper time is 400 ms of playback, as the player reports it.
        assertEquals(400, service.getCurrentPosition());

        service.seekTo(700);
        idle(0);
        // states() emptied the record, so POSITION_CHANGED is the first broadcast after seekTo,
        // carrying the target as SEEK_POSITION.
        assertEquals(700, broadcasts.get(0).getIntExtra(EXTRA + "SEEK_POSITION", 0));
        assertEquals(700, service.getCurrentPosition());

        // Index 3 is Night, the remote file, so it streams where the bundled Noon did not.
        command("PLAY", 3);
        assertEquals("Night", currentTitle());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertTrue(service.isStreaming());
    }

    @Test
    public void pausedTrackResumesAndStopReleasesThePlayer() {
        service.setPlaylist(playlist);
        command("PLAY", 0);
        idle(300);
        command("PAUSE", -1);
        idle(300);
        // The 300 ms spent paused do not move the position.
        assertEquals(300, service.getCurrentPosition());
        assertTrue(service.isPaused());
        // A second PLAY of the paused track resumes it where it was.
        command("PLAY", 0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
        assertEquals(300, service.getCurrentPosition());
        // While paused, PLAY of another track starts that one.
        command("PAUSE", -1);
        command("PLAY", 2);
        assertEquals(Arrays.asList("Paused", "Preparing", "Playing"), states());
        assertEquals("Evening", currentTitle());

        command("STOP", -1);
        assertEquals(Arrays.asList("Stopped"), states());
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // With the player released, position and duration report -1 instead of their last values.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylistAndPlay() {
        service.setPlaylist(playlist);
        command("PLAY", 1);
        command("NEXT", -1);
        assertEquals("Evening", currentTitle());
        assertTrue(service.isPlaying());
        command("PAUSE", -1);
        // From Evening each PREV steps back one, to Noon and then Morning; each step prepares and
        // plays even though the player was paused.
        command("PREV", -1);
        command("PREV", -1);
        assertEquals("Morning", currentTitle());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Paused",
                "Preparing", "Playing", "Preparing", "Playing"), states());
    }

    @Test
    public void finishedTrackIsFollowedAsTheRepeatAndShuffleModesSay() {
        service.setPlaylist(playlist);
        // Off: the next track plays, and the end of the list stops.
        command("PLAY", 3);
        // Night's one second ends and Live radio at index 4 follows; when that ends there is no
        // next track, so the service stops.
        idle(1000);
        assertEquals("Live radio", currentTitle());
        assertTrue(service.isPlaying());
        idle(1000);
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Stopped"), states());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command("PLAY", 1);
        // With ONE_TRACK the finished Noon is prepared and played again instead of Evening.
        idle(1000);
        assertEquals("Noon", currentTitle());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command("PLAY", 4);
        // With ALL_TRACKS the end of the last item wraps to index 0, Morning.
        idle(1000);
        assertEquals("Morning", currentTitle());
        assertTrue(service.isPlaying());

        // Shuffled, repeating all: one round plays every track once.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        HashSet<String> played = new HashSet<>();
        command("PLAY", 0);
        // Five one-second tracks: the title is read before each second ends, so five distinct
        // titles mean one shuffled round played none twice.
        for (int i = 0; i < 5; i++) {
            played.add(currentTitle());
            idle(1000);
        }
        assertEquals(5, played.size());
    }

    @Test
    public void unplayableTrackStopsAndReportsAnError() {
        // Bundled files are read from this folder, which does not exist, so Morning cannot be
        // opened.
        playlist.folder = "Audio550171/missing";
        service.setPlaylist(playlist);
        command("PLAY", 0);
        assertEquals(BROADCAST + "ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals("Unable to play Morning", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // The error comes after Stopped, which clears the screen's title.
        assertEquals(Arrays.asList("Stopped"), states());

        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // The error is raised 500 ms into playback, after Preparing and Playing are broadcast, so
        // it tests a failure during play, not at preparation.
        failing.scheduleErrorAtOffset(500, 1, -1004);
        // Adding media info for the same source replaces what setUp registered for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), failing);
        command("PLAY", 3);
        idle(500);
        assertEquals("Unable to play Night", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states());
        assertFalse(service.isPrepared());
    }

    @Test
    public void downloadAndPlayLoadsTheSavedPlaylistAndPlaysTheCachedFile() throws IOException {
        // Written to the file the load intent names; the manager reads it back to rebuild this
        // playlist.
        new Playlist.PlaylistFile(playlist).write(app, "Audio550171_playlist.json");
        // The download is complete, as when the cache service sends this PLAY.
        AudioCacheMap cache = new AudioCacheMap(16, null);
        cache.setItemPath(REMOTE, new File(app.getFilesDir(), "night.wav").getPath());
        cache.setItemComplete(REMOTE, true);
        // Registered under the shared cache name, where the service looks up the download for
        // REMOTE.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        // The cached file's path must be a playable source too, because the service plays it
        // instead of the URL.
        register(DataSource.toDataSource(cache.getItemPath(REMOTE)));

        // The screen's group 11 request.
        Intent load = Audio550171_PlaylistManager.createLoadIntent(app, "Audio550171_playlist.json");
        Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 3)
                .putExtra(EXTRA + "PLAYER_TYPE", 0)
                .putExtra(EXTRA + "PLAYLIST_ID", playlist.playlistId)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio550171_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "TITLE", "Night")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        // The service has no playlist yet, so instead of playing it starts the intent carried in
        // PLAYLIST_LOAD_INTENT.
        service.onStartCommand(play, 0, 1);
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());

        // Another screen's list is not the one waited for.
        Playlist other = buildPlaylist();
        other.playlistId = Audio550174.class.getName();
        // A playlist whose id differs from the waiting request's PLAYLIST_ID is not taken up.
        AudioService.onPlaylistLoaded(other);
        idle(0);
        assertNull(service.getPlaylist());

        Audio550171_PlaylistManager manager = Robolectric.buildIntentService(Audio550171_PlaylistManager.class, sent)
                .create().get();
        // Handling the intent as the system would loads the saved playlist; the service then plays
        // track 3 from the cache, so it does not stream.
        manager.onHandleIntent(sent);
        idle(0);
        assertEquals(playlist.playlistId, service.getPlaylist().playlistId);
        assertEquals("Night", currentTitle());
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void nowPlayingTextAddsAlbumAndArtist() {
        // Without a playlist the text is "No track".
        assertEquals("No track", service.getNowPlayingText());
        service.setPlaylist(playlist);
        playlist.setCurrentIndex(1);
        AudioItem item = playlist.getItem(1);
        item.artist = "Band";
        assertEquals("Noon (Band)", service.getNowPlayingText());
        item.album = "Live";
        // With both set, the album comes first and the artist after it inside the parentheses.
        assertEquals("Noon (Live, Band)", service.getNowPlayingText());
    }
}
