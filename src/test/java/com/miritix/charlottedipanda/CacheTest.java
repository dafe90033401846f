/*
 * Drives AudioCacheService as the screens do, by calling onStartCommand and its public methods
 * directly, then runs the worker services it starts through runWorkers. runWorkers takes each
 * start request the app recorded and runs IntentService workers in place on the test thread; it
 * returns every other start request, such as the AudioService play request. Broadcasts sent under
 * the BROADCAST prefix collect in one list that tests read with last() and clear between steps.
 * setUp and tearDown unregister both cache names so no map lingers between tests. The last tests
 * build AudioCacheMap directly to check its path, change, merge and capacity rules.
 */
package com.miritix.charlottedipanda;

import static com.miritix.charlottedipanda.TestDevice.cancelMidway;
import static com.miritix.charlottedipanda.TestDevice.idle;
import static com.miritix.charlottedipanda.TestDevice.last;
import static com.miritix.charlottedipanda.TestDevice.record;
import static com.miritix.charlottedipanda.TestDevice.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The download cache's jobs, run through AudioCacheService as the screens start it, with the
 * worker services it starts run in turn; then the cache map's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Cache file names. app.getFileStreamPath(SCREEN) shows they are stored in the app's files
     * directory.
     */
    private static final String SHARED = "audio_cache.dat";
    private static final String SCREEN = "Audio550171_cache.dat";
    /**
     * Prefixes only: a full action is the prefix plus a verb, such as ACTION + "DOWNLOAD".
     */
    private static final String ACTION = "com.miritix.charlottedipanda.AudioCache.action.";
    private static final String BROADCAST = "com.miritix.charlottedipanda.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order with each broadcast whose action is BROADCAST plus one of these
     * names. last() returns the latest one of a given name.
     */
    private final List<Intent> broadcasts =
            record(BROADCAST, "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR");
    private HttpTestServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Registering null under a name drops any map a previous test left there, so the new
        // service starts without one.
        AudioCacheService.registerCache(SHARED, null);
        AudioCacheService.registerCache(SCREEN, null);
        // Port 0 binds a free port, so every address is built from server.url().
        server = new HttpTestServer(0);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // The service is destroyed before the server closes, and the cache names are cleared only
        // after that.
        controller.destroy();
        server.close();
        AudioCacheService.registerCache(SHARED, null);
        AudioCacheService.registerCache(SCREEN, null);
    }

    @Test
    public void downloadActionFetchesRemoteTrackIntoCacheDirectory() throws Exception {
        byte[] audio = new byte[20000];
        Arrays.fill(audio, (byte) 7);
        server.serve("/music/song.mp3", 200, "audio/mpeg", audio);
        String uri = server.url() + "/music/song.mp3";
        // "Download and play" hands over the screen's play request.
        PendingIntent play = PendingIntent.getService(app, 1, new Intent(
                "com.miritix.charlottedipanda.audio.action.PLAY", null, app, AudioService.class), 0);

        // START alone returns START_NOT_STICKY and queues no worker: the start queue is still
        // empty afterwards.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(ACTION + "START"), 0, 1));
        assertNull(shadowOf(app).peekNextStartedService());
        // With AUTOPLAY set, the finished download starts the AUTOPLAY_INTENT. That start is not
        // an IntentService, so it comes back in runWorkers' list as the AudioService PLAY request.
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD")
                .putExtra(AudioCacheService.FROM_URI_EXTRA, uri)
                .putExtra("com.miritix.charlottedipanda.extra.AUTOPLAY", true)
                .putExtra("com.miritix.charlottedipanda.extra.AUTOPLAY_INTENT", play), 0, 2);
        List<Intent> others = runWorkers();

        // The cached file takes the last path segment as its name: "/music/song.mp3" becomes
        // cacheDirectory/song.mp3.
        File file = new File(AudioCacheMap.cacheDirectory, "song.mp3");
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        CacheItem item = service.getItem(uri);
        assertTrue(item.complete);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals("song.mp3", item.fileName);
        assertEquals(file.getPath(), service.getItemPath(uri));
        assertEquals(file.getPath(), last(broadcasts, "DOWNLOADED").getStringExtra(AudioCacheService.TO_PATH_EXTRA));
        assertEquals("com.miritix.charlottedipanda.audio.action.PLAY", others.get(0).getAction());
        // With no download left running, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request finds the file in the cache and starts no download.
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(AudioCacheService.FROM_URI_EXTRA, uri), 0, 3);
        // The list is empty and no worker ran either, because runWorkers would have handled any
        // worker start before returning.
        assertTrue(runWorkers().isEmpty());
        assertEquals(file.getPath(),
                last(broadcasts, "ALREADY_IN_CACHE").getStringExtra(AudioCacheService.TO_PATH_EXTRA));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteActionRemovesDownloadedFile() throws Exception {
        String uri = downloadTrack("/music/old.mp3");
        File file = new File(service.getItemPath(uri));
        assertTrue(file.exists());

        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(AudioCacheService.FROM_URI_EXTRA, uri), 0, 2);
        // The DELETE result is checked only after its broadcast is recorded; waitFor blocks until
        // then.
        waitFor(() -> last(broadcasts, "DELETED") != null);

        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
        // The entry stays registered and goes back to READY instead of being removed.
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
        assertEquals(file.getPath(), last(broadcasts, "DELETED").getStringExtra(AudioCacheService.TO_PATH_EXTRA));
    }

    @Test
    public void cancelledDownloadLeavesNoPartialFile() throws Exception {
        String uri = server.url() + "/music/long.mp3";
        // download queues the worker start without running it. cancelMidway receives that start
        // and calls cancelDownload partway through the transfer.
        service.download(uri, false, false, null);
        File partial = cancelMidway(server, "/music/long.mp3", shadowOf(app).getNextStartedService(), () -> true,
                () -> service.cancelDownload(uri));
        assertFalse(partial.exists());
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void serverErrorOrHtmlReplyGivesErrorAndNoFile() throws Exception {
        // Two failures: a 500 status, and a 200 whose text/html type is the kind the requests list
        // as unacceptable.
        server.serve("/music/broken.mp3", 500, "text/plain", "failed")
                .serve("/music/page.mp3", 200, "text/html; charset=utf-8", "<html><body>Sign in</body></html>");
        for (String path : new String[] {"/music/broken.mp3", "/music/page.mp3"}) {
            String uri = server.url() + path;
            broadcasts.clear();
            service.download(uri, false, false, null);
            // The target path is read from the queued worker start before runWorkers takes it off
            // the queue.
            File file = new File(shadowOf(app).peekNextStartedService().getStringExtra(AudioCacheService.TO_PATH_EXTRA));
            runWorkers();

            // The path is the assertion message, so a failure names which reply broke.
            assertTrue(path, last(broadcasts, "ERROR") != null);
            assertEquals(path, CacheItem.CacheState.ERROR, service.getItem(uri).state);
            assertFalse(path, file.exists());
        }
    }

    @Test
    public void savedCacheLoadsBackIntoNewService() throws Exception {
        // The SHARED map becomes current, so saves and loads without a name use SHARED.
        service.selectCache(SHARED);
        String uri = downloadTrack("/music/kept.mp3");
        String path = service.getItemPath(uri);
        // Size 7 differs from the 1000 bytes served, so after the reload item.size shows it came
        // from the saved file.
        service.setItemSize(uri, 7);
        broadcasts.clear();

        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 2);
        runWorkers();
        assertEquals(SHARED, last(broadcasts, "SAVED").getStringExtra(AudioCacheService.FILENAME_EXTRA));
        // Nothing changed since: the same request saves nothing.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE")
                .putExtra("com.miritix.charlottedipanda.extra.ONLY_IF_CHANGED", true), 0, 3);
        // ONLY_IF_CHANGED with no change since the last save queues no worker at all.
        assertNull(shadowOf(app).peekNextStartedService());

        // The new service has no registered map, so everything it knows must come from the file on
        // disk.
        restartService();
        service.selectCache(SHARED);
        // selectCache queues a load worker; the item is only present once runWorkers has run it.
        runWorkers();
        CacheItem item = service.getItem(uri);
        assertTrue(item.complete);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(path, item.path);
        assertEquals(7, item.size);

        // LOAD_CACHE without a name reloads the current file.
        broadcasts.clear();
        service.onStartCommand(new Intent(ACTION + "LOAD_CACHE"), 0, 2);
        // A load without FILENAME_EXTRA fills in the current file name, SHARED, in the worker's
        // start request.
        assertEquals(SHARED, shadowOf(app).peekNextStartedService().getStringExtra(AudioCacheService.FILENAME_EXTRA));
        runWorkers();
        assertEquals(SHARED, last(broadcasts, "LOADED").getStringExtra(AudioCacheService.FILENAME_EXTRA));
        assertTrue(service.isDownloaded(uri));
    }

    @Test
    public void screenCacheFileMergesIntoSharedOne() throws Exception {
        // After the download under SCREEN, the screen's cache file exists on disk.
        service.selectCache(SCREEN);
        String uri = downloadTrack("/music/screen.mp3");
        String path = service.getItemPath(uri);
        File screenFile = app.getFileStreamPath(SCREEN);
        assertTrue(screenFile.exists());

        // As the screens call it when the cache service connects.
        restartService();
        service.selectCache(SHARED);
        // The entries of the SCREEN file go into the current SHARED map.
        service.loadAndMerge(SCREEN);
        runWorkers();

        assertTrue(service.isDownloaded(uri));
        assertEquals(path, service.getItemPath(uri));
        assertEquals(SCREEN, last(broadcasts, "LOADED").getStringExtra(AudioCacheService.FILENAME_EXTRA));
        // The screen file is deleted after the merge, so a second loadAndMerge has nothing to read
        // and queues no worker.
        waitFor(() -> !screenFile.exists());
        service.loadAndMerge(SCREEN);
        assertNull(shadowOf(app).peekNextStartedService());

        // The merge counts as a change, saved into the shared file.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE")
                .putExtra("com.miritix.charlottedipanda.extra.ONLY_IF_CHANGED", true), 0, 2);
        runWorkers();
        // AudioCacheLoader.read parses the SHARED file directly, proving the merged entry was
        // written there and not only kept in memory.
        assertEquals(path, AudioCacheLoader.read(app, SHARED).getItemPath(uri));
    }

    @Test
    public void downloadEndingAfterFileSwitchIsRecordedInItsOwnFile() throws Exception {
        server.serve("/music/late.mp3", 200, "audio/mpeg", new byte[1000]);
        String uri = server.url() + "/music/late.mp3";
        service.selectCache(SCREEN);
        // Runs the load that selectCache queued, so that only the download request is left on the
        // queue.
        runWorkers();
        service.download(uri, false, false, null);
        // Taking the request off the queue keeps runWorkers from running it; handle runs it only
        // after the switch to SHARED.
        Intent request = shadowOf(app).getNextStartedService();
        service.selectCache(SHARED);

        handle(request);
        runWorkers();

        // The result is written into the cache file named in the request, SCREEN, rather than into
        // the map now current.
        AudioCacheMap screenCache = AudioCacheLoader.read(app, SCREEN);
        assertTrue(screenCache.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, screenCache.getStatus(uri));
        String path = request.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
        assertEquals(path, screenCache.getItemPath(uri));
        assertTrue(new File(path).exists());
        assertEquals(path, last(broadcasts, "DOWNLOADED").getStringExtra(AudioCacheService.TO_PATH_EXTRA));
        // The current SHARED map never learns of the download.
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void uniquePathsAvoidEntriesAndFiles() throws Exception {
        // mkdirs returning true shows the directory did not exist yet. The map is tested without
        // any service.
        File directory = new File(AudioCacheMap.cacheDirectory);
        assertTrue(directory.mkdirs());
        // The first argument is the entry capacity and the second is the delete listener, here
        // none.
        AudioCacheMap map = new AudioCacheMap(10, null);

        // The query is dropped from the name: "?id=1" does not appear in song.mp3.
        String first = map.getUniqueItemPath("http://localhost:8765/a/song.mp3?id=1");
        assertEquals(new File(directory, "song.mp3").getPath(), first);
        assertTrue(new File(first).createNewFile());
        // song.mp3 now exists on disk, so the next request for that name gets song-1.mp3.
        String second = map.getUniqueItemPath("http://localhost:8765/b/song.mp3");
        assertEquals(new File(directory, "song-1.mp3").getPath(), second);
        map.setItemPath("http://localhost:8765/b/song.mp3", second);
        // song-1.mp3 was never created, but an entry holds it, so the next name is song-2.mp3:
        // both files and entries are avoided.
        assertEquals(new File(directory, "song-2.mp3").getPath(), map.getUniqueItemPath("http://localhost:8765/c/song.mp3"));

        // The screens look a file up by its entry's fileName.
        String fileName = map.getItem("http://localhost:8765/b/song.mp3").fileName;
        assertEquals("song-1.mp3", fileName);
        // getItemPath also accepts a bare fileName as its key.
        assertEquals(second, map.getItemPath(fileName));
    }

    @Test
    public void everyEntryChangeIsReportedOnce() {
        List<String> changes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The listener gets the key and the entry's current state for each reported change.
        map.listener = (key, state) -> changes.add(key + " " + state);
        // Round one reports all five calls: QUEUED three times (status, path, size), then
        // DOWNLOADING twice (progress, complete). Round two reports only the status moving back to
        // QUEUED and progress moving it to DOWNLOADING. Path, size and complete are unchanged and
        // stay silent, giving 7 reports.
        for (int round = 0; round < 2; round++) {
            map.setStatus("a", CacheItem.CacheState.QUEUED);
            map.setItemPath("a", "/cache/a.mp3");
            map.setItemSize("a", 5);
            map.setItemProgress("a", 50, CacheItem.CacheState.DOWNLOADING);
            map.setItemComplete("a", true);
        }
        // The second round sets the same values, except the status, which the first round moved on.
        assertEquals(Arrays.asList("a QUEUED", "a QUEUED", "a QUEUED", "a DOWNLOADING", "a DOWNLOADING",
                "a QUEUED", "a DOWNLOADING"), changes);
    }

    @Test
    public void mergeAndCapacityDeleteTheFilesOfDroppedEntries() throws Exception {
        File directory = new File(AudioCacheMap.cacheDirectory);
        assertTrue(directory.mkdirs());
        File kept = new File(directory, "kept.mp3");
        File old = new File(directory, "old.mp3");
        File newer = new File(directory, "new.mp3");
        List<String> deleted = new ArrayList<>();
        // Capacity 3. Each deletion is recorded as "key path success".
        AudioCacheMap map = new AudioCacheMap(3, (key, path, success) -> deleted.add(key + " " + path + " " + success));
        downloaded(map, "kept", kept);
        downloaded(map, "replaced", old);
        // The other map has "kept" only queued with no download, "replaced" with a newer download,
        // and a new "added" entry.
        AudioCacheMap other = new AudioCacheMap(3, null);
        other.setStatus("kept", CacheItem.CacheState.QUEUED);
        downloaded(other, "replaced", newer);
        other.setStatus("added", CacheItem.CacheState.QUEUED);

        map.mergeCache(other);
        // A download is not replaced by an entry that has none; a replaced download's file goes.
        assertTrue(map.isDownloaded("kept"));
        assertTrue(kept.exists());
        assertEquals(newer.getPath(), map.getItemPath("replaced"));
        assertFalse(old.exists());
        assertTrue(newer.exists());
        assertEquals(CacheItem.CacheState.QUEUED, map.getStatus("added"));

        // At capacity a new entry drops the oldest one with its file.
        map.setStatus("fourth", CacheItem.CacheState.QUEUED);
        assertFalse(map.isRegistered("kept"));
        assertFalse(kept.exists());
        assertEquals(Arrays.asList("replaced " + old.getPath() + " true", "kept " + kept.getPath() + " true"), deleted);
    }

    /**
     * A real file is created so deletions can be checked on disk. Path, complete and DOWNLOADED
     * status are set as a finished download leaves them.
     */
    private static void downloaded(AudioCacheMap map, String key, File file) throws Exception {
        assertTrue(file.createNewFile());
        map.setItemPath(key, file.getPath());
        map.setItemComplete(key, true);
        map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
    }

    // Serves a track and downloads it through the service; returns its address.
    private String downloadTrack(String path) throws Exception {
        server.serve(path, 200, "audio/mpeg", new byte[1000]);
        String uri = server.url() + path;
        // runWorkers runs the download worker together with any worker that the download starts in
        // turn.
        service.download(uri, false, false, null);
        runWorkers();
        assertTrue(service.isDownloaded(uri));
        return uri;
    }

    // Destroys the service (as when the app ends), forgets the registered maps and starts another.
    private void restartService() throws Exception {
        // Worker starts left by the destroy are run while the old maps are still registered.
        controller.destroy();
        runWorkers();
        AudioCacheService.registerCache(SHARED, null);
        AudioCacheService.registerCache(SCREEN, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Broadcasts from the old service are discarded so they cannot satisfy later checks.
        broadcasts.clear();
    }

    // Runs the cache workers the app starts, each as its service would, until none is left; returns
    // the other services' start requests.
    private List<Intent> runWorkers() throws Exception {
        List<Intent> others = new ArrayList<>();
        // Lets the main looper deliver pending work before the start queue is read.
        idle(0);
        // The loop idles after each request because a worker can start further services, such as
        // the play request after a download.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(0)) {
            // The choice is made by the started component's class: IntentService subclasses are
            // run here, and anything else is returned to the caller.
            if (IntentService.class.isAssignableFrom(Class.forName(intent.getComponent().getClassName()))) {
                handle(intent);
            } else {
                others.add(intent);
            }
        }
        return others;
    }

    @SuppressWarnings("unchecked")
    private static void handle(Intent intent) throws Exception {
        Class<? extends IntentService> type =
                (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        // onHandleIntent is protected, so it is invoked by reflection. It runs synchronously on
        // the test thread instead of on the IntentService's own worker thread.
        IntentService worker = Robolectric.buildIntentService(type, intent).create().get();
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(worker, intent);
    }
}
