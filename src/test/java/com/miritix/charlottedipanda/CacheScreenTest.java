package com.miritix.charlottedipanda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The download cache through the three player screens: the track context menu's Download, Download
 * and play, Cancel download and Delete download on the remote tracks the playlists name, the cache
 * files a screen loads and merges when it starts, and the sync task's Wi-Fi rule. The intents the
 * screens and the cache service start are handed to their services as the system would; a local
 * server stands in for the music server on localhost:8765.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest {

    private static final String SERVER = "http://localhost:8765";
    private static final String NIGHT = SERVER + "/music/night.wav";
    private static final String INTERVIEW = SERVER + "/music/interview.wav";
    private static final String WHISTLE = SERVER + "/music/whistle.wav";
    private static final String BROADCAST = "com.miritix.charlottedipanda.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private HttpTestServer server;
    private AudioService audioService;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cacheService;
    private int startId;

    @Before
    public void setUp() throws Exception {
        server = new HttpTestServer(8765);
        // The screens' sync tasks and the file deletions run at once, on the thread that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The device's decoder plays any source for a second; the test reads which one a player got.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR"})
            filter.addAction(BROADCAST + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Held here: the binders keep only weak references to the services.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        startCacheService();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void startCacheService() {
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cacheService = cacheController.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /** Starts the screen from the launcher and runs the work it starts. */
    private <T extends AndromoActivity> ActivityController<T> open(Class<T> screen) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        ActivityController<T> controller = Robolectric.buildActivity(screen, launcher).setup();
        run();
        return controller;
    }

    /**
     * Hands every started intent to its service until none is left: the worker services (playlist
     * managers, downloader, cache loader and saver) and AudioService. The bound cache service runs already.
     */
    @SuppressWarnings("unchecked")
    private void run() throws Exception {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                audioService.onStartCommand(intent, 0, ++startId);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
            }
        }
    }

    /** The row at position, scrolled into view. */
    private static View row(AndromoActivity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks the context menu entry with that label. */
    private static void choose(AndromoActivity screen, int position, String label) {
        assertTrue(row(screen, position).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (label.equals(((MenuItem) entries.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        fail(label + " is not offered for row " + position);
    }

    /** Asserts that AudioService plays path, read from the cache, not over the network. */
    private void assertPlaysCached(String path) {
        assertTrue(audioService.isPlaying());
        assertFalse(audioService.isStreaming());
        assertEquals(DataSource.toDataSource(path), players.get(players.size() - 1).getDataSource());
    }

    /** Connects the device to a network of the type (ConnectivityManager.TYPE_WIFI or TYPE_MOBILE). */
    private void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Stops the screen and starts it again, as when the user leaves it and comes back. */
    private void restart(ActivityController<? extends AndromoActivity> controller) throws Exception {
        controller.pause().stop();
        run();
        controller.restart().resume();
        run();
    }

    private Intent last(String name) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((BROADCAST + name).equals(broadcasts.get(i).getAction()))
                return broadcasts.get(i);
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && ! condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void eachScreenDownloadsDeletesThenDownloadsAndPlaysItsRemoteTrack() throws Exception {
        List<Class<? extends AndromoActivity>> screens = Arrays.asList(Audio550171.class, Audio550174.class,
                Audio550175.class);
        String[] uris = {NIGHT, INTERVIEW, WHISTLE};
        int[] rows = {3, 2, 3};
        for (int i = 0; i < screens.size(); i++) {
            String name = screens.get(i).getSimpleName();
            String path = uris[i].substring(SERVER.length());
            byte[] body = new byte[3000 + i];
            Arrays.fill(body, (byte) (i + 1));
            server.serve(path, 200, "audio/wav", body);
            ActivityController<? extends AndromoActivity> controller = open(screens.get(i));
            AndromoActivity screen = controller.get();

            int players = this.players.size();
            choose(screen, rows[i], "Download");
            run();
            File file = new File(AudioCacheMap.cacheDirectory, new File(path).getName());
            assertArrayEquals(name, body, Files.readAllBytes(file.toPath()));
            assertTrue(name, cacheService.isDownloaded(uris[i]));
            assertEquals(name, file.getPath(), cacheService.getItemPath(uris[i]));
            // Download alone starts no player.
            assertEquals(name, players, this.players.size());

            choose(screen, rows[i], "Delete download");
            run();
            assertFalse(name, file.exists());
            assertFalse(name, cacheService.isDownloaded(uris[i]));
            assertEquals(name, file.getPath(), last("DELETED").getStringExtra(AudioCacheService.TO_PATH_EXTRA));

            // Downloaded again, the track plays from its new file once the download is done.
            choose(screen, rows[i], "Download and play");
            run();
            String cached = cacheService.getItemPath(uris[i]);
            assertArrayEquals(name, body, Files.readAllBytes(new File(cached).toPath()));
            assertPlaysCached(cached);
            assertEquals(name, rows[i], audioService.getPlaylist().getCurrentIndex());
            assertEquals(name, screens.get(i).getName(), audioService.getPlaylist().playlistId);
            // Stopped, then chosen again with its file in the cache: it plays at once.
            audioService.onStartCommand(new Intent(audioService.getStopAction()), 0, 0);
            choose(screen, rows[i], "Download and play");
            run();
            assertPlaysCached(cached);
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void cancelDownloadFromTheMenuDropsThePartialFile() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        server.server.createContext("/music/whistle.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[4096]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[4096]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        Audio550175 screen = open(Audio550175.class).get();
        choose(screen, 3, "Download");
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        File partial = new File(request.getStringExtra(AudioCacheService.TO_PATH_EXTRA));
        waitFor(() -> partial.length() > 0);
        waitFor(() -> cacheService.getItem(WHISTLE).state == CacheItem.CacheState.DOWNLOADING);

        // The cancel request reaches the downloader while the download runs.
        choose(screen, 3, "Cancel download");
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        release.countDown();
        worker.join(10000);
        idle();

        assertFalse(partial.exists());
        assertEquals(CacheItem.CacheState.CANCELLED, cacheService.getItem(WHISTLE).state);
        assertFalse(cacheService.isDownloaded(WHISTLE));
    }

    @Test
    public void serverErrorOrHtmlReplyReportsTheErrorKeepsNoFileAndPlaysNothing() throws Exception {
        server.serve("/music/night.wav", 500, "text/plain", "failed")
                .serve("/music/interview.wav", 200, "text/html; charset=utf-8", "<html><body>Sign in</body></html>");
        List<Class<? extends AndromoActivity>> screens = Arrays.asList(Audio550171.class, Audio550174.class);
        String[] uris = {NIGHT, INTERVIEW};
        int[] rows = {3, 2};
        for (int i = 0; i < screens.size(); i++) {
            String name = screens.get(i).getSimpleName();
            ActivityController<? extends AndromoActivity> controller = open(screens.get(i));
            broadcasts.clear();
            choose(controller.get(), rows[i], "Download and play");
            File file = new File(shadowOf(app).peekNextStartedService().getStringExtra(AudioCacheService.TO_PATH_EXTRA));
            run();

            assertNotNull(name, last("ERROR"));
            assertEquals(name, CacheItem.CacheState.ERROR, cacheService.getItem(uris[i]).state);
            assertFalse(name, cacheService.isDownloaded(uris[i]));
            assertFalse(name, file.exists());
            assertFalse(name, audioService.isPlaying());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void startingAgainLoadsTheSavedCacheAndMergesTheScreenFile() throws Exception {
        // An earlier per-screen cache file of the Radio screen holds its interview download.
        File interview = new File(AudioCacheMap.cacheDirectory, "interview.wav");
        assertTrue(interview.getParentFile().mkdirs() && interview.createNewFile());
        AudioCacheMap old = new AudioCacheMap(16, null);
        old.setItemPath(INTERVIEW, interview.getPath());
        old.setItemComplete(INTERVIEW, true);
        old.setStatus(INTERVIEW, CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.write(app, "Audio550174_cache.dat", old);

        server.serve("/music/night.wav", 200, "audio/wav", new byte[2000]);
        // On Wi-Fi, where the screens' sync task keeps downloads complete: the cached files are played.
        network(ConnectivityManager.TYPE_WIFI);
        ActivityController<Audio550171> music = open(Audio550171.class);
        choose(music.get(), 3, "Download");
        run();
        String night = cacheService.getItemPath(NIGHT);

        // The app's process ends with the screen: the cache service saves the shared file, and the
        // registered maps go. The next start binds a new cache service.
        music.pause().stop();
        cacheController.destroy();
        run();
        AudioCacheService.registerCache("audio_cache.dat", null);
        startCacheService();
        music.restart().resume();
        run();
        assertTrue(cacheService.isDownloaded(NIGHT));
        assertEquals(night, cacheService.getItemPath(NIGHT));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cacheService.getItem(NIGHT).state);
        // A tap plays the loaded download.
        row(music.get(), 3).performClick();
        run();
        assertPlaysCached(night);
        music.pause().stop().destroy();

        // The Radio screen's file is folded into the shared map, and then it is gone.
        Audio550174 radio = open(Audio550174.class).get();
        assertTrue(cacheService.isDownloaded(INTERVIEW));
        assertEquals(interview.getPath(), cacheService.getItemPath(INTERVIEW));
        assertTrue(cacheService.isDownloaded(NIGHT));
        assertFalse(app.getFileStreamPath("Audio550174_cache.dat").exists());
        row(radio, 2).performClick();
        run();
        assertPlaysCached(interview.getPath());
    }

    @Test
    public void syncTaskKeepsADownloadOnlyOnWifi() throws Exception {
        server.serve("/music/night.wav", 200, "audio/wav", new byte[2000]);
        // The sync task keeps a download complete only on Wi-Fi: the cached file is played on it.
        network(ConnectivityManager.TYPE_WIFI);
        ActivityController<Audio550171> controller = open(Audio550171.class);
        choose(controller.get(), 3, "Download");
        run();
        String path = cacheService.getItemPath(NIGHT);
        restart(controller);
        assertTrue(cacheService.isDownloaded(NIGHT));

        // On mobile data the next start unloads it: the file stays, the track streams.
        network(ConnectivityManager.TYPE_MOBILE);
        restart(controller);
        assertFalse(cacheService.isDownloaded(NIGHT));
        assertTrue(new File(path).exists());
        row(controller.get(), 3).performClick();
        run();
        assertTrue(audioService.isStreaming());
        ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.stop, 0);
        run();

        // Back on Wi-Fi the file is loaded again and played.
        network(ConnectivityManager.TYPE_WIFI);
        restart(controller);
        assertTrue(cacheService.isDownloaded(NIGHT));
        row(controller.get(), 3).performClick();
        run();
        assertPlaysCached(path);
    }
}
