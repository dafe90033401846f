/*
 * Stands in for the system around the app. The constructor makes one AudioService and one
 * AudioCacheService and registers their binders with the application shadow, so screens'
 * bindService calls reach them. open builds a screen and then calls run, which empties the
 * started-service queue: AudioService intents go to the single instance, and each worker intent
 * gets a fresh IntentService. run idles the looper between intents, because handling one can start
 * more. Static helpers register WAV durations with the media player shadow, record local
 * broadcasts, tap rows and menus, and cancel a download midway.
 */
package com.miritix.charlottedipanda;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What the device does for the app in the tests: it binds the screens' services, starts the
 * services the app starts, tells the decoder how long each bundled track plays, and delivers the
 * local broadcasts and the user's taps. A test holds its device: the binders keep only weak
 * references to the services.
 */
final class TestDevice {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance serves every start command of the test, unlike workers, which are built anew
     * for each intent.
     */
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    /**
     * bindCacheService replaces both; tests use the controller for lifecycle calls and the
     * instance directly.
     */
    ServiceController<AudioCacheService> cacheController;
    AudioCacheService cacheService;
    /**
     * Start ids handed to AudioService count up from 1 across the device's whole life.
     */
    private int startId;

    /** Binds a new AudioService and AudioCacheService for the screens' bindService calls. */
    TestDevice() {
        // The binder is returned for any bind to this component, whatever the intent's extras.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        bindCacheService();
    }

    /** Binds a new AudioCacheService, as at the app's next start. */
    void bindCacheService() {
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cacheService = cacheController.get();
        // A later call registers a new service for the same intent, so the next bind gets the new
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /** Starts the screen from its launcher intent and runs the services it starts. */
    <T extends AndromoActivity> ActivityController<T> open(Class<T> screen) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        // setup takes the screen through create, start and resume before the services it started
        // are run.
        ActivityController<T> controller = Robolectric.buildActivity(screen, launcher).setup();
        run(0);
        return controller;
    }

    /**
     * Hands every intent the app started to its service, as the system would, until none is left:
     * AudioService's to the bound service, each worker's (playlist managers, cache loader and saver,
     * downloader) to a new worker; the bound cache service runs already. Then lets millis of time
     * pass. Returns the intents the workers handled.
     */
    List<Intent> run(int millis) throws Exception {
        List<Intent> handled = new ArrayList<>();
        // Idling first lets posted tasks that start services run before the queue is read.
        idle(0);
        // The loop ends only when the queue is empty. Intents for classes that are neither
        // AudioService nor an IntentService are taken off the queue and left unhandled.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(0)) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                audioService.onStartCommand(intent, 0, ++startId);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // handleIntent runs onHandleIntent at once on the test thread, so the worker's
                // effects are in place when the next intent is read.
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
                handled.add(intent);
            }
        }
        idle(millis);
        return handled;
    }

    /** Runs the main looper's due tasks after millis of time pass. */
    static void idle(int millis) {
        // idleFor moves the looper clock on by millis and runs each task that falls due; with 0
        // only tasks due now run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, each round running looper tasks. The
        // assertion then fails if the condition still does not hold.
        for (int i = 0; i < 500 && ! condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The data source of a bundled track: the player opens its own descriptors, so it is known by its offset. */
    static DataSource asset(String path) throws IOException {
        // Every file descriptor is keyed by its offset, so the descriptor the player opens itself
        // for the same asset maps to an equal source; the transform is set anew on each call.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(path)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    /** Tells the decoder how long each bundled track under path plays (assets are listed with their subfolders). */
    static void registerBundledTracks(String path) throws IOException {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // A path with no entries is taken as a track file; otherwise each entry is walked in turn,
        // so nested folders are covered depth first.
        String[] names = assets.list(path);
        if (names.length == 0)
            register(asset(path), assets.open(path));
        for (String name : names)
            registerBundledTracks(path + "/" + name);
    }

    /** Tells the decoder how long the source plays: WAV data bytes (at 40) over bytes per second (at 28). */
    static void register(DataSource source, InputStream in) throws IOException {
        ByteBuffer header;
        try (InputStream wav = in) {
            // The 44-byte canonical WAV header is read little-endian. For example, 352800 data
            // bytes at 176400 bytes per second register 2000 ms. The multiplication by 1000L is
            // done in long, so large data sizes do not overflow int before the division.
            header = ByteBuffer.wrap(wav.readNBytes(44)).order(ByteOrder.LITTLE_ENDIAN);
        }
        ShadowMediaPlayer.addMediaInfo(source,
                new ShadowMediaPlayer.MediaInfo((int) (header.getInt(40) * 1000L / header.getInt(28)), 0));
    }

    /** Records the local broadcasts of the actions prefix + name, in the category the app sends. */
    static List<Intent> record(String prefix, String... names) {
        // Filled by the receiver as the broadcasts are delivered on the main looper, so callers
        // idle before reading it.
        List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : names)
            filter.addAction(prefix + name);
        // An intent that carries a category matches only if the filter lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered; the test application drops the whole manager after
        // each test.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        broadcasts.add(intent);
                    }
                }, filter);
        return broadcasts;
    }

    /** The last of the recorded broadcasts whose action ends in "." + name, or null. */
    static Intent last(List<Intent> broadcasts, String name) {
        // The list is searched from the end, so the newest matching broadcast is found.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith("." + name))
                return broadcasts.get(i);
        }
        return null;
    }

    /**
     * Runs the download request on a worker thread while the server sends the first 4096 bytes of
     * path and holds the rest; once the partial file has data and ready holds, cancel asks for the
     * cancel, which reaches the downloader while the download runs. Returns the partial file.
     */
    static File cancelMidway(HttpTestServer server, String path, Intent request, BooleanSupplier ready,
            Runnable cancel) throws Exception {
        // The latch holds back the second half until the cancel has been sent; the 10-second wait
        // bounds a test that never releases it.
        CountDownLatch release = new CountDownLatch(1);
        server.server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the response chunked, so the client cannot know the full size
            // and keeps reading.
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
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // onHandleIntent runs on its own thread, so the test thread stays free to send the cancel
        // while the download is blocked.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        File partial = new File(request.getStringExtra(AudioCacheService.TO_PATH_EXTRA));
        // Waiting until the partial file has data means the download is under way before the
        // cancel is sent.
        waitFor(() -> partial.length() > 0 && ready.getAsBoolean());
        cancel.run();
        // cancel only starts a service intent; it is delivered here to the same downloader
        // instance, start id 2, while onHandleIntent is still running on the worker.
        downloader.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        // Releasing the server lets the worker finish; the join is bounded, and idle then delivers
        // what the download posted.
        release.countDown();
        worker.join(10000);
        idle(0);
        return partial;
    }

    /** The row at position, scrolled into view. */
    static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // After the scroll and a layout pass the holder exists; without the pass
        // findViewHolderForAdapterPosition returns null.
        list.scrollToPosition(position);
        idle(0);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks the context menu entry with the label. */
    static void choose(Activity screen, int position, String label) {
        assertTrue(row(screen, position).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // The first entry whose title text equals the label is clicked, and idle runs the work
            // the choice posts.
            if (label.equals(((MenuItem) entries.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                idle(0);
                return;
            }
        }
        // A label that is not offered fails the test with the row position instead of doing
        // nothing.
        fail(label + " is not offered for row " + position);
    }

    /** Taps the toolbar's menu item; false when it does nothing. */
    static boolean menu(Activity screen, int id) {
        // performIdentifierAction returns false when no item has the id or its action went
        // unhandled.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }
}
