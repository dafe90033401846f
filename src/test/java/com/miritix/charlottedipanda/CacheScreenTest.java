/*
 * Exercises the download cache end to end through the screens' track menus. Each test opens
 * screens on a TestDevice, chooses menu items or taps rows, and then calls run so the services the
 * app started get their intents. An HTTP server on port 8765 serves the bytes the playlists' URLs
 * name. Every MediaPlayer created is kept in players, so a test can tell whether the newest one
 * read a cached file or the URL. Results come from the cache service, the files on disk, the
 * recorded cache broadcasts and the audio service.
 */
package com.miritix.charlottedipanda;

import static com.miritix.charlottedipanda.TestDevice.cancelMidway;
import static com.miritix.charlottedipanda.TestDevice.choose;
import static com.miritix.charlottedipanda.TestDevice.last;
import static com.miritix.charlottedipanda.TestDevice.menu;
import static com.miritix.charlottedipanda.TestDevice.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The download cache through the three player screens: the track context menu's Download, Download
 * and play, Cancel download and Delete download on the remote tracks the playlists name, the cache
 * files a screen loads and merges when it starts, and the sync task's Wi-Fi rule. The intents the
 * screens and the cache service start are handed to their services as the system would; a local
 * server stands in for the music server on localhost:8765.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest {

    /**
     * The port must match the playlists' URLs, which point at localhost:8765.
     */
    private static final String SERVER = "http://localhost:8765";
    private static final String NIGHT = SERVER + "/music/night.wav";
    private static final String INTERVIEW = SERVER + "/music/interview.wav";
    private static final String WHISTLE = SERVER + "/music/whistle.wav";
    private static final String BROADCAST = "com.miritix.charlottedipanda.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Cache broadcasts with these actions, in the order sent; last picks the most recent one of an
     * action.
     */
    private final List<Intent> broadcasts = TestDevice.record(BROADCAST, "DOWNLOADED", "DELETED", "ERROR");
    /**
     * Every player's shadow in creation order, so the last entry belongs to the player started
     * most recently.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final TestDevice device = new TestDevice();
    private HttpTestServer server;

    @Before
    public void setUp() throws Exception {
        // Each test opens its own server and tearDown closes it, so a test serves only the paths
        // it sets up.
        server = new HttpTestServer(8765);
        // The screens' sync tasks and the file deletions run at once, on the thread that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The device's decoder plays any source for a second; the test reads which one a player got.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Runs the intents the app started, as the system would. */
    private void run() throws Exception {
        device.run(0);
    }

    /** Asserts that AudioService plays path, read from the cache, not over the network. */
    private void assertPlaysCached(String path) {
        assertTrue(device.audioService.isPlaying());
        assertFalse(device.audioService.isStreaming());
        // Comparing the newest player's data source with the cached path shows the player was
        // given the file, not the URL.
        assertEquals(DataSource.toDataSource(path), players.get(players.size() - 1).getDataSource());
    }

    /** Connects the device to a network of the type (ConnectivityManager.TYPE_WIFI or TYPE_MOBILE). */
    private void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected, available network of the given type with subtype 0, which the sync task
        // reads to decide whether a download is kept.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Opens the Music screen on Wi-Fi, where the screens' sync task keeps a download complete (the
     * cached file is played), and downloads Night from the server.
     */
    private ActivityController<Audio550171> downloadNightOnWifi() throws Exception {
        // 2000 bytes of zeros make a complete download.
        server.serve("/music/night.wav", 200, "audio/wav", new byte[2000]);
        network(ConnectivityManager.TYPE_WIFI);
        ActivityController<Audio550171> music = device.open(Audio550171.class);
        // Row 3 of the Music screen is Night.
        choose(music.get(), 3, "Download");
        run();
        return music;
    }

    /** Stops the screen and starts it again, as when the user leaves it and comes back. */
    private void restart(ActivityController<? extends AndromoActivity> controller) throws Exception {
        // run() after stopping lets the intents the screen started on stop be handled before it
        // starts again, so the restart sees their effects.
        controller.pause().stop();
        run();
        controller.restart().resume();
        run();
    }

    @Test
    public void eachScreenDownloadsDeletesThenDownloadsAndPlaysItsRemoteTrack() throws Exception {
        List<Class<? extends AndromoActivity>> screens = Arrays.asList(Audio550171.class, Audio550174.class,
                Audio550175.class);
        String[] uris = {NIGHT, INTERVIEW, WHISTLE};
        // The row of each URL's track in its screen's list: Night is 3 in Music, Interview is 2
        // and Whistle is 3.
        int[] rows = {3, 2, 3};
        for (int i = 0; i < screens.size(); i++) {
            String name = screens.get(i).getSimpleName();
            String path = uris[i].substring(SERVER.length());
            // A length of 3000 + i filled with i + 1 gives each screen its own content, for
            // example 3001 bytes of 2 for the second screen, so the byte comparison shows which
            // file was written.
            byte[] body = new byte[3000 + i];
            Arrays.fill(body, (byte) (i + 1));
            server.serve(path, 200, "audio/wav", body);
            ActivityController<? extends AndromoActivity> controller = device.open(screens.get(i));
            AndromoActivity screen = controller.get();

            // Counted first, to show that Download alone creates no player.
            int playersBefore = this.players.size();
            choose(screen, rows[i], "Download");
            run();
            // The cache file is named after the URL path's last segment, inside the cache
            // directory.
            File file = new File(AudioCacheMap.cacheDirectory, new File(path).getName());
            assertArrayEquals(name, body, Files.readAllBytes(file.toPath()));
            assertTrue(name, device.cacheService.isDownloaded(uris[i]));
            assertEquals(name, file.getPath(), device.cacheService.getItemPath(uris[i]));
            // Download alone starts no player.
            assertEquals(name, playersBefore, this.players.size());

            choose(screen, rows[i], "Delete download");
            run();
            assertFalse(name, file.exists());
            assertFalse(name, device.cacheService.isDownloaded(uris[i]));
            // The DELETED broadcast names the removed file in TO_PATH_EXTRA.
            assertEquals(name, file.getPath(),
                    last(broadcasts, "DELETED").getStringExtra(AudioCacheService.TO_PATH_EXTRA));

            // Downloaded again, the track plays from its new file once the download is done.
            choose(screen, rows[i], "Download and play");
            run();
            // Read again, since the path of the new download is not assumed to match the first
            // one.
            String cached = device.cacheService.getItemPath(uris[i]);
            assertArrayEquals(name, body, Files.readAllBytes(new File(cached).toPath()));
            assertPlaysCached(cached);
            assertEquals(name, rows[i], device.audioService.getPlaylist().getCurrentIndex());
            assertEquals(name, screens.get(i).getName(), device.audioService.getPlaylist().playlistId);
            // Stopped, then chosen again with its file in the cache: it plays at once.
            device.audioService.onStartCommand(new Intent(device.audioService.getStopAction()), 0, 0);
            choose(screen, rows[i], "Download and play");
            run();
            assertPlaysCached(cached);
            // Destroyed so that the next iteration opens its screen fresh.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void cancelDownloadFromTheMenuDropsThePartialFile() throws Exception {
        Audio550175 screen = device.open(Audio550175.class).get();
        choose(screen, 3, "Download");
        // The download request is taken from the started services without being handled, so it
        // runs only inside cancelMidway.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        // Cancel download is chosen once the item shows DOWNLOADING, so the cancel arrives while
        // the file is still incomplete.
        File partial = cancelMidway(server, "/music/whistle.wav", request,
                () -> device.cacheService.getItem(WHISTLE).state == CacheItem.CacheState.DOWNLOADING,
                () -> choose(screen, 3, "Cancel download"));
        assertFalse(partial.exists());
        assertEquals(CacheItem.CacheState.CANCELLED, device.cacheService.getItem(WHISTLE).state);
        assertFalse(device.cacheService.isDownloaded(WHISTLE));
    }

    @Test
    public void serverErrorOrHtmlReplyReportsTheErrorKeepsNoFileAndPlaysNothing() throws Exception {
        // A 500 reply and a 200 reply whose type is HTML, such as a sign-in page, both count as
        // errors.
        server.serve("/music/night.wav", 500, "text/plain", "failed")
                .serve("/music/interview.wav", 200, "text/html; charset=utf-8", "<html><body>Sign in</body></html>");
        List<Class<? extends AndromoActivity>> screens = Arrays.asList(Audio550171.class, Audio550174.class);
        String[] uris = {NIGHT, INTERVIEW};
        int[] rows = {3, 2};
        for (int i = 0; i < screens.size(); i++) {
            String name = screens.get(i).getSimpleName();
            ActivityController<? extends AndromoActivity> controller = device.open(screens.get(i));
            // Emptied so that the ERROR found below belongs to this screen's request.
            broadcasts.clear();
            choose(controller.get(), rows[i], "Download and play");
            // peek leaves the request queued for run(), while its TO_PATH_EXTRA gives the file the
            // download would have written.
            File file = new File(shadowOf(app).peekNextStartedService().getStringExtra(AudioCacheService.TO_PATH_EXTRA));
            run();

            assertNotNull(name, last(broadcasts, "ERROR"));
            assertEquals(name, CacheItem.CacheState.ERROR, device.cacheService.getItem(uris[i]).state);
            assertFalse(name, device.cacheService.isDownloaded(uris[i]));
            assertFalse(name, file.exists());
            assertFalse(name, device.audioService.isPlaying());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void startingAgainLoadsTheSavedCacheAndMergesTheScreenFile() throws Exception {
        // An earlier per-screen cache file of the Radio screen holds its interview download.
        File interview = new File(AudioCacheMap.cacheDirectory, "interview.wav");
        // mkdirs and createNewFile return false when the directory or file already exists, so this
        // step needs a fresh cache directory.
        assertTrue(interview.getParentFile().mkdirs() && interview.createNewFile());
        AudioCacheMap old = new AudioCacheMap(16, null);
        old.setItemPath(INTERVIEW, interview.getPath());
        old.setItemComplete(INTERVIEW, true);
        old.setStatus(INTERVIEW, CacheItem.CacheState.DOWNLOADED);
        // Saved under the Radio screen's own cache file name, as an earlier per-screen file would
        // be.
        AudioCacheSaver.write(app, "Audio550174_cache.dat", old);

        ActivityController<Audio550171> music = downloadNightOnWifi();
        String night = device.cacheService.getItemPath(NIGHT);

        // The app's process ends with the screen: the cache service saves the shared file, and the
        // registered maps go. The next start binds a new cache service.
        music.pause().stop();
        // Destroying the cache service saves the shared cache file, and run() lets that finish.
        device.cacheController.destroy();
        run();
        // Dropping the registered map makes the next cache service read what was saved instead of
        // reusing the map in memory.
        AudioCacheService.registerCache("audio_cache.dat", null);
        device.bindCacheService();
        music.restart().resume();
        run();
        assertTrue(device.cacheService.isDownloaded(NIGHT));
        assertEquals(night, device.cacheService.getItemPath(NIGHT));
        assertEquals(CacheItem.CacheState.DOWNLOADED, device.cacheService.getItem(NIGHT).state);
        // A tap plays the loaded download.
        row(music.get(), 3).performClick();
        run();
        assertPlaysCached(night);
        music.pause().stop().destroy();

        // The Radio screen's file is folded into the shared map, and then it is gone.
        Audio550174 radio = device.open(Audio550174.class).get();
        assertTrue(device.cacheService.isDownloaded(INTERVIEW));
        assertEquals(interview.getPath(), device.cacheService.getItemPath(INTERVIEW));
        assertTrue(device.cacheService.isDownloaded(NIGHT));
        // Once merged, the per-screen file no longer exists.
        assertFalse(app.getFileStreamPath("Audio550174_cache.dat").exists());
        row(radio, 2).performClick();
        run();
        assertPlaysCached(interview.getPath());
    }

    @Test
    public void syncTaskKeepsADownloadOnlyOnWifi() throws Exception {
        ActivityController<Audio550171> controller = downloadNightOnWifi();
        String path = device.cacheService.getItemPath(NIGHT);
        // On Wi-Fi a restart keeps the download.
        restart(controller);
        assertTrue(device.cacheService.isDownloaded(NIGHT));

        // On mobile data the next start unloads it: the file stays, the track streams.
        network(ConnectivityManager.TYPE_MOBILE);
        restart(controller);
        assertFalse(device.cacheService.isDownloaded(NIGHT));
        assertTrue(new File(path).exists());
        row(controller.get(), 3).performClick();
        run();
        assertTrue(device.audioService.isStreaming());
        // Stopping the stream means the next tap prepares a new player, whose data source
        // assertPlaysCached then reads.
        menu(controller.get(), R.id.stop);
        run();

        // Back on Wi-Fi the file is loaded again and played.
        network(ConnectivityManager.TYPE_WIFI);
        restart(controller);
        assertTrue(device.cacheService.isDownloaded(NIGHT));
        row(controller.get(), 3).performClick();
        run();
        // The path read before the mobile-data restart still matches, so the same file was loaded
        // back.
        assertPlaysCached(path);
    }
}
