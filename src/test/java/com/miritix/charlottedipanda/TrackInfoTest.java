/*
 * Checks the track-info lookups end to end under Robolectric, with AsyncTask work held in a queue
 * so each test decides when lookups run. The helpers open a screen, pick Track info on a row, run
 * the queued lookups, and read the sheet's visible fields. Local HTTP servers and tags registered
 * on the MediaMetadataRetriever shadow supply the remote data. The last tests drive TrackLoader
 * and StreamTrackInfoTask directly with recording listeners.
 */
package com.miritix.charlottedipanda;

import static com.miritix.charlottedipanda.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The track-info lookups: the Shoutcast status page of live streams and the metadata of bundled
 * and remote files, on their own and through the screens' Track info entry.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final TestDevice device = new TestDevice();

    // Lookups queued by the AsyncTasks, run when a test says so.
    private final List<Runnable> background = new ArrayList<>();

    @Before
    public void setUp() {
        // Every AsyncTask's background work is added to the list instead of running, so a test can
        // check the progress dialog first and then pick the moment the lookup finishes.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    /** Runs the queued lookups, then delivers their results on the main thread. */
    private void runLookups() {
        // Takes tasks in the order they were queued, and checks for emptiness on each pass, so a
        // lookup that queues another is also run before the main thread idles.
        while (!background.isEmpty())
            background.remove(0).run();
        // Idling only after the tasks have run lets their results, posted back to the main thread,
        // reach the screen in this same call.
        idle(0);
    }

    /** Starts the screen from the launcher and runs the services and lookups it starts. */
    private <T extends AndromoActivity> ActivityController<T> open(Class<T> screen) throws Exception {
        ActivityController<T> controller = device.open(screen);
        // Running the screen's startup lookups here keeps them out of the queue, so a test's own
        // runLookups only finishes the lookup it started.
        runLookups();
        return controller;
    }

    /** Chooses Track info in the context menu of the row, as the menu hands it to the screen. */
    private static void trackInfo(AndromoActivity screen, int row) {
        RoboMenuItem item = new RoboMenuItem();
        // The screen reads the row from the item id under group 6, so one menu item stands for any
        // row.
        item.setGroupId(6);
        item.setItemId(row);
        screen.onContextItemSelected(item);
        idle(0);
    }

    /** The text of the sheet's field, or null while the field is hidden. */
    private static String field(Dialog sheet, int id) {
        TextView text = sheet.findViewById(id);
        // GONE and INVISIBLE both give null, so a test can use assertNull for a field the sheet
        // does not show.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** The sheet (dialog 2), which must be showing. */
    private static Dialog sheet() {
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // The title_text lookup rejects a latest dialog built without the sheet's layout.
        assertTrue(sheet.findViewById(R.id.title_text) != null);
        return sheet;
    }

    /** Registers a bundled track's tags with the device's decoder. */
    private void tagAsset(String path, String artist, String album, String year) throws Exception {
        // The tags are keyed by the asset's DataSource, so the shadow returns them only when the
        // retriever is given that same source.
        DataSource source = TestDevice.asset(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void trackInfoOnABundledTrackShowsItsTags() throws Exception {
        // Each row gives the asset path, the expected title and the expected description, one
        // track for each screen.
        String[][] bundledTracks = {
            {"Audio550171/playlist_0/morning.wav", "Morning", "A short tone to start the day."},
            {"Audio550174/playlist_1/jingle.wav", "Station jingle", "The station's jingle."},
            {"Audio550175/playlist_2/bell.wav", "Bell", "A bell for ringtones."}};
        for (String[] track : bundledTracks) {
            tagAsset(track[0], "Dawn Choir", "Daybreak", "2021");
            // The folder before the first slash is also the screen's class name, for example
            // "Audio550171/playlist_0/morning.wav" gives "Audio550171".
            String name = track[0].substring(0, track[0].indexOf('/'));
            AndromoActivity screen = open(Class.forName(getClass().getPackage().getName() + "." + name)
                    .asSubclass(AndromoActivity.class)).get();
            trackInfo(screen, 0);
            // The lookup is still queued at this point, so only the progress dialog can be
            // showing.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            runLookups();
            Dialog sheet = sheet();
            assertEquals(track[1], field(sheet, R.id.title_text));
            assertEquals("Dawn Choir", field(sheet, R.id.artist_text));
            assertEquals("Daybreak", field(sheet, R.id.album_text));
            assertEquals("2021", field(sheet, R.id.year_text));
            assertEquals(track[2], field(sheet, R.id.description_text));
            // A bundled file gets no Shoutcast section.
            assertNull(field(sheet, R.id.shoutcast_text));
        }
    }

    @Test
    public void trackInfoOnALiveStreamShowsItsListeners() throws Exception {
        // Unlike the loader tests, which use port 0, this server uses the fixed port 8765, where
        // the screen's stream is looked up; the sheet is read after the server closes because the
        // dialog already holds the text.
        try (HttpTestServer server = new HttpTestServer(8765)) {
            // The list is read in the order current, status, peak, maximum, unique, bitrate,
            // title, so this gives 3 listeners, status 1 (Online), peak 7, maximum 50, 5 unique,
            // 64 kbps and "Morning news".
            server.serve("/7.html", 200, "text/html", "<html><body>3,1,7,50,5,64,Morning news</body></html>");
            Audio550174 screen = open(Audio550174.class).get();
            trackInfo(screen, 1);
            runLookups();
        }
        Dialog sheet = sheet();
        String sep = System.lineSeparator();
        // The stream's name, a blank line, then the song from the status list.
        assertEquals("News channel" + sep + sep + "Morning news", field(sheet, R.id.title_text));
        assertEquals("Online" + sep + "Listeners: 3 (5 unique)" + sep + "Peak listeners: 7" + sep
                + "Maximum listeners: 50" + sep + "Bitrate: 64 kbps", field(sheet, R.id.shoutcast_text));
        assertNull(field(sheet, R.id.artist_text));
    }

    @Test
    public void aStreamWithoutAStatusListShowsTheSheetAndIsNotFetchedAgain() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        try (HttpTestServer server = new HttpTestServer(8765)) {
            // A handler of its own, not serve(), so each request for the status page is counted.
            server.server.createContext("/7.html", exchange -> {
                fetches.incrementAndGet();
                byte[] page = "<html><body><h1>Welcome</h1></body></html>".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            });
            Audio550175 screen = open(Audio550175.class).get();
            // The second pass must show the same sheet without a second request, which the count
            // of one checks after the loop.
            for (int request = 0; request < 2; request++) {
                trackInfo(screen, 4);
                runLookups();
                Dialog sheet = sheet();
                assertEquals("Ambience", field(sheet, R.id.title_text));
                assertNull(field(sheet, R.id.shoutcast_text));
                assertEquals("Live background sounds.", field(sheet, R.id.description_text));
                // Closing the sheet makes the next pass prove that a new one is shown.
                sheet.cancel();
            }
        }
        assertEquals(1, fetches.get());
    }

    @Test
    public void trackInfoOnARemoteFileReadsItByItsAddress() throws Exception {
        String uri = "http://localhost:8765/music/night.wav";
        // Remote files are keyed by the plain address. Only the artist is tagged, so the album
        // field stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Owl Trio");
        Audio550171 screen = open(Audio550171.class).get();
        trackInfo(screen, 3);
        runLookups();
        Dialog sheet = sheet();
        assertEquals("Night", field(sheet, R.id.title_text));
        assertEquals("Owl Trio", field(sheet, R.id.artist_text));
        assertNull(field(sheet, R.id.album_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        Audio550175 screen = open(Audio550175.class).get();
        trackInfo(screen, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The lookup is cancelled while it is still queued, and running it afterwards must not
        // open the sheet.
        progress.cancel();
        runLookups();
        // The same closed progress dialog is still the latest one, so no sheet was opened after
        // the cancel.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void rotatingKeepsTheSheetsContent() throws Exception {
        tagAsset("Audio550174/playlist_1/jingle.wav", "Ringers", "Towers", "1999");
        ActivityController<Audio550174> controller = open(Audio550174.class);
        trackInfo(controller.get(), 0);
        runLookups();
        // Recreating the activity plays the part of a rotation. The lookups run again afterwards
        // in case the new instance starts any.
        controller.recreate();
        device.run(0);
        runLookups();
        // A device shows an open managed dialog again after the rotation; Robolectric leaves that
        // to the test.
        controller.get().showDialog(2);
        Dialog sheet = sheet();
        // The sheet belongs to the new instance, not to the one destroyed by the rotation.
        assertSame(controller.get(), sheet.getOwnerActivity());
        assertEquals("Station jingle", field(sheet, R.id.title_text));
        assertEquals("Ringers", field(sheet, R.id.artist_text));
        assertEquals("Towers", field(sheet, R.id.album_text));
        assertEquals("The station's jingle.", field(sheet, R.id.description_text));
    }

    @Test
    public void aBundledLookupRestoredBeforeTheListIsLoadedStillShowsTheTags() throws Exception {
        for (String path : new String[] {"Audio550171/playlist_0/morning.wav", "Audio550174/playlist_1/jingle.wav",
                "Audio550175/playlist_2/bell.wav"}) {
            tagAsset(path, "Dawn Choir", "Daybreak", "2021");
            ActivityController<? extends AndromoActivity> controller = open(Class.forName(getClass().getPackage()
                    .getName() + "." + path.substring(0, path.indexOf('/'))).asSubclass(AndromoActivity.class));
            trackInfo(controller.get(), 0);
            // The activity is recreated while the lookup is still queued, so its result must reach
            // the new instance.
            controller.recreate();
            // The device prepares the restored progress dialog before the manager sends the list back.
            controller.get().showDialog(3);
            runLookups();
            // The path is the assertion message, so a failure names the screen it came from.
            assertEquals(path, "Dawn Choir", field(sheet(), R.id.artist_text));
        }
    }

    /** What a TrackLoader reports, in order. */
    private final List<Object> reports = new ArrayList<>();

    /**
     * Stores results as they are and errors as "uri code" strings, so a test can compare the whole
     * sequence in one assertion.
     */
    private final TrackLoader.Listener recorder = new TrackLoader.Listener() {
        @Override
        public void onTrackLoaded(TrackResult result) {
            reports.add(result);
        }

        @Override
        public void onLoadError(String streamUri, int code) {
            reports.add(streamUri + " " + code);
        }
    };

    private List<Object> load(String streamUri) {
        // load always hands back the same shared list, so each call empties it first and a test
        // must read the result before it loads again.
        reports.clear();
        new TrackLoader(recorder).execute(streamUri);
        runLookups();
        return reports;
    }

    @Test
    public void statusPageIsReadFromTheStreamsServerRootAsABrowser() throws Exception {
        // Port 0 lets the system choose a free port, which url() reports.
        try (HttpTestServer server = new HttpTestServer(0)) {
            // Like a Shoutcast server: the status page for browsers, the stream for anyone else.
            server.server.createContext("/7.html", exchange -> {
                String agent = exchange.getRequestHeaders().getFirst("User-Agent");
                // Only a client whose User-Agent starts with Mozilla gets the list, so a parsed
                // result proves the loader presents itself as a browser.
                byte[] body = (agent != null && agent.startsWith("Mozilla")
                        ? "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                        + "<body>12,1,40,100,9,128,Band - Song, live at home</body></html>"
                        : "RIFF audio").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            // Only /7.html is served, so a result here shows that the path and query of the stream
            // address are dropped for the server root.
            List<Object> reports = load(server.url() + "/live/main?x=1");
            assertEquals(1, reports.size());
            TrackResult result = (TrackResult) reports.get(0);
            assertEquals(12, result.currentListeners);
            assertEquals(1, result.status);
            assertEquals(40, result.peakListeners);
            assertEquals(100, result.maxListeners);
            assertEquals(9, result.uniqueListeners);
            assertEquals(128, result.bitrate);
            assertEquals("Band - Song, live at home", result.getSongTitle());
        }
    }

    /** TrackResult has no equals: the lists below hold the very empty() instance. */
    @Test
    public void failuresReportTheStreamAndACodeThenTheEmptyResult() throws Exception {
        try (HttpTestServer server = new HttpTestServer(0)) {
            String stream = server.url() + "/live";
            // An HTML page without the list: -1.
            server.serve("/7.html", 200, "text/html", "<html><body><h1>Welcome</h1></body></html>");
            // List equality calls equals, which TrackResult does not override, so empty() must
            // return the same instance every time.
            assertEquals(List.of(stream + " -1", TrackResult.empty()), load(stream));
            // A list whose counts are no numbers: -3.
            server.server.removeContext("/7.html");
            server.serve("/7.html", 200, "text/html", "<html><body>a,b,c,d,e,f,Song</body></html>");
            assertEquals(List.of(stream + " -3", TrackResult.empty()), load(stream));
            // An HTTP error, whatever its page says, is another code, which the screens do not record.
            server.server.removeContext("/7.html");
            server.serve("/7.html", 404, "text/html", "<html><body>Not found</body></html>");
            assertEquals(List.of(stream + " -2", TrackResult.empty()), load(stream));
        }
    }

    @Test
    public void unreadableFilesReportNull() throws Exception {
        // Starting from a non-null value means the null check proves the callback ran with null,
        // not that it never ran.
        TrackResult[] result = {TrackResult.empty()};
        String remote = "http://localhost:8765/music/broken.wav";
        // The shadow throws this exception when a retriever is given this address.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote), new IllegalArgumentException());
        new StreamTrackInfoTask(r -> result[0] = r).execute(remote);
        runLookups();
        assertNull(result[0]);
    }
}
