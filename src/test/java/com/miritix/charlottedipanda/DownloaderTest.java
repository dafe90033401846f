/*
 * Checks FileDownloader by calling onHandleIntent directly through run(), which then returns the
 * short names of the broadcasts recorded under the FileDownloader prefix. request() builds a start
 * intent with the extras AudioCacheService sets, and every request writes to the same target file
 * in the app's files directory. Each test adds its own server replies, some through server.server
 * directly so it can inspect the request or cut the reply short.
 */
package com.miritix.charlottedipanda;

import static com.miritix.charlottedipanda.TestDevice.idle;
import static com.miritix.charlottedipanda.TestDevice.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * FileDownloader on its own: the request it sends, what its broadcasts carry, its error paths and
 * which requests a cancel stops.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    private static final String BROADCAST = "com.miritix.charlottedipanda.FileDownloader.broadcast.";
    private static final String EXTRA = "com.miritix.charlottedipanda.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Arrival order matters: in a successful run broadcasts.get(1) is the PROGRESS broadcast.
     */
    private final List<Intent> broadcasts =
            record(BROADCAST, "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR");
    private final File target = new File(app.getFilesDir(), "track.mp3");
    private HttpTestServer server;
    private FileDownloader downloader;

    @Before
    public void setUp() throws Exception {
        server = new HttpTestServer(0);
        downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void downloadSendsAcceptHeaderAndEchoesRequestInEveryBroadcast() throws Exception {
        List<String> accepted = new ArrayList<>();
        // Records the Accept header, so the test can see that the ACCEPT_HEADER extra becomes the
        // request's Accept.
        server.server.createContext("/music/song.mp3", exchange -> {
            accepted.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 100);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[100]);
            }
        });

        // A 100-byte body gives exactly one PROGRESS broadcast between DOWNLOADING and DOWNLOADED.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), run(request(server.url() + "/music/song.mp3", 1)));
        assertEquals(Collections.singletonList("audio/*"), accepted);
        assertEquals(100, target.length());
        // PROGRESS carries bytes so far and the total from Content-Length, both 100 here.
        assertEquals(100, broadcasts.get(1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(100, broadcasts.get(1).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        // Every broadcast echoes the request's address, path, cache file name and autoplay flag
        // back to the receiver.
        for (Intent broadcast : broadcasts) {
            assertEquals(server.url() + "/music/song.mp3", broadcast.getStringExtra(AudioCacheService.FROM_URI_EXTRA));
            assertEquals(target.getPath(), broadcast.getStringExtra(AudioCacheService.TO_PATH_EXTRA));
            assertEquals("Audio550171_cache.dat", broadcast.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
            assertTrue(broadcast.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        }
    }

    @Test
    public void brokenTransferOrUnreachableServerGivesErrorAndLeavesNoFile() throws Exception {
        // The reply ends after 100 of the 10000 bytes it announced.
        server.server.createContext("/music/cut.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces a Content-Length of 10000. Closing after 100 bytes leaves the client with
            // a short stream.
            exchange.sendResponseHeaders(200, 10000);
            exchange.getResponseBody().write(new byte[100]);
            exchange.getResponseBody().flush();
            exchange.close();
        });
        // A server closed straight after binding leaves an address whose port takes no
        // connections.
        HttpTestServer closed = new HttpTestServer(0);
        closed.close();

        for (String uri : new String[] {server.url() + "/music/cut.mp3", closed.url() + "/music/song.mp3"}) {
            broadcasts.clear();
            List<String> results = run(request(uri, 1));
            // Only the last broadcast must be ERROR, since a DOWNLOADING broadcast may come before
            // it.
            assertEquals(uri, "ERROR", results.get(results.size() - 1));
            assertFalse(uri, results.contains("DOWNLOADED"));
            Intent error = broadcasts.get(broadcasts.size() - 1);
            assertEquals(uri, error.getStringExtra(AudioCacheService.FROM_URI_EXTRA));
            assertTrue(uri, error.getStringExtra(AudioCacheService.ERROR_MESSAGE_EXTRA).length() > 0);
            // No partial file is left at the target.
            assertFalse(uri, target.exists());
        }
    }

    @Test
    public void cancelStopsOnlyRequestsMadeBeforeIt() throws Exception {
        server.serve("/music/song.mp3", 200, "audio/mpeg", new byte[100]);
        String uri = server.url() + "/music/song.mp3";
        // A CANCEL with TIMESTAMP 200 applies to requests for this address stamped before 200.
        downloader.onStartCommand(new Intent("com.miritix.charlottedipanda.FileDownloader.action.CANCEL")
                .putExtra(AudioCacheService.FROM_URI_EXTRA, uri)
                .putExtra(EXTRA + "TIMESTAMP", 200L), 0, 1);

        // Queued before the cancel: it never starts.
        assertEquals(Collections.singletonList("CANCELLED"), run(request(uri, 100)));
        assertFalse(target.exists());
        // Asked for again after the cancel: it runs.
        broadcasts.clear();
        // Stamp 300 is later than the cancel's 200, so this request downloads normally.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), run(request(uri, 300)));
        assertTrue(target.exists());
    }

    // A request as AudioCacheService makes it for the given address and time.
    private Intent request(String uri, long timestamp) {
        // OVERWRITE is false, and text/html is the one unacceptable reply type, as in the cache
        // service's requests.
        return new Intent(app, FileDownloader.class)
                .putExtra(AudioCacheService.FROM_URI_EXTRA, uri)
                .putExtra(AudioCacheService.TO_PATH_EXTRA, target.getPath())
                .putExtra(EXTRA + "ACCEPT_HEADER", "audio/*")
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "Audio550171_cache.dat")
                .putExtra(EXTRA + "TIMESTAMP", timestamp)
                .putExtra(AudioCacheService.OVERWRITE_EXTRA, false)
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
    }

    // Runs the request and returns the names of the broadcasts it sent.
    private List<String> run(Intent request) {
        // idle(0) delivers the sent broadcasts to the recorder before the names are read.
        downloader.onHandleIntent(request);
        idle(0);
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Strips the prefix, so the action for "DOWNLOADED" becomes just that word.
            names.add(broadcast.getAction().substring(BROADCAST.length()));
        }
        return names;
    }
}
