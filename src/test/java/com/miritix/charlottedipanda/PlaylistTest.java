/*
 * Tests how the Audio550171 screen and its playlist manager build, save, reload and refresh a
 * playlist, and how a Playlist moves its cursor, compares itself to others and survives a round
 * trip through a file. The screen tests open the activity, and runManagers then drains the queue
 * of started services. It runs each manager intent to completion on the test thread and records
 * the intent's action suffix in actions. The checks then read that order of actions, the recorded
 * broadcasts with their STATUS extras, the adapter's row count and the saved file. The model tests
 * build Playlist objects straight from the screen's resource arrays, without an activity.
 */
package com.miritix.charlottedipanda;

import static com.miritix.charlottedipanda.TestDevice.idle;
import static com.miritix.charlottedipanda.TestDevice.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The playlist model and the playlist managers: each screen's list is expanded from its arrays,
 * saved, loaded back while fresh and refreshed on request.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Prefix shared by the manager's actions and broadcasts; runManagers strips it, so actions
     * holds strings such as "action.LOAD".
     */
    private static final String MANAGER = "com.miritix.charlottedipanda.Audio550171.PlaylistManager.";
    private static final String EXTRA = "com.miritix.charlottedipanda.PlaylistManager.extra.";
    /**
     * Read and written in the app's private files directory through getFileStreamPath,
     * openFileOutput and deleteFile.
     */
    private static final String FILE = "Audio550171_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects the manager broadcasts sent under these four names, in the order sent; tests read
     * the first or last entry and clear it between steps.
     */
    private final List<Intent> broadcasts =
            record(MANAGER + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR");
    /** The manager actions the screen started, in order. */
    private final List<String> actions = new ArrayList<>();

    /**
     * Making both services unbindable means any bind the screen attempts fails, so only the
     * manager intents act on the list.
     */
    @Before
    public void setUp() {
        // No services: the screens work on their own list.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
    }

    private ActivityController<Audio550171> open() {
        // setup() takes the activity through create, start and resume; the LOAD it starts is then
        // run, and so is any EXPAND started in reply.
        ActivityController<Audio550171> controller = Robolectric.buildActivity(Audio550171.class).setup();
        runManagers();
        return controller;
    }

    /** Runs the manager intents the screen starts, as the system would, until it starts no more. */
    private void runManagers() {
        // runManager idles after each intent, so intents started in reply to one (an EXPAND after
        // a failed LOAD) are queued before the loop asks again; the loop ends once the queue
        // returns null.
        idle(0);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Intents for any other component are taken off the queue and dropped.
            if (intent.getComponent().getClassName().equals(Audio550171_PlaylistManager.class.getName())) {
                // For example, MANAGER + "action.EXPAND" is recorded as "action.EXPAND".
                actions.add(intent.getAction().substring(MANAGER.length()));
                runManager(intent);
            }
        }
    }

    private void runManager(Intent intent) {
        // handleIntent runs the service's work synchronously, so its broadcasts and file writes
        // are done before the idle that follows.
        Robolectric.buildIntentService(Audio550171_PlaylistManager.class, intent).create().handleIntent();
        idle(0);
    }

    /**
     * The adapter's item count is the number of track rows the screen shows.
     */
    private static RecyclerView.Adapter<?> rows(Audio550171 screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /**
     * Gives the built list the same path and playlistId the screen's manager uses, so isSameAs
     * holds between this list and the screen's.
     */
    private Playlist build(int files, int titles, int descriptions, int types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).withResources(app, files, titles,
                descriptions, types);
        builder.path = "Audio550171/playlist_0";
        builder.playlistId = Audio550171.class.getName();
        return builder.build();
    }

    /**
     * The five tracks of the Music screen, as the row counts and indexes below rely on.
     */
    private Playlist music() {
        return build(R.array.Audio550171_track_files, R.array.Audio550171_track_titles,
                R.array.Audio550171_track_descriptions, R.array.Audio550171_track_types);
    }

    @Test
    public void aScreenExpandsItsPlaylistOnceThenLoadsTheSavedOne() {
        ActivityController<Audio550171> controller = open();
        // No saved file yet: the load fails, the manager expands the arrays and saves the list.
        assertEquals(List.of("action.LOAD", "action.EXPAND"), actions);
        assertEquals(5, rows(controller.get()).getItemCount());
        // After a failed load followed by an expansion, the manager reports the list as saved.
        assertEquals(ManagerStatus.SAVED, Audio550171_PlaylistManager.loadStatus(app));
        assertTrue(app.getFileStreamPath(FILE).exists());

        // Stop and start again: the saved file is loaded, nothing is expanded, and the loaded
        // list is saved again with the screen's modes.
        actions.clear();
        // Kept so the reload can be shown to produce a different object.
        Playlist expanded = Audio550171_PlaylistManager.getCurrentPlaylist();
        // Stopping saves the list (the first SAVE); restarting loads it and then saves it again.
        controller.stop().restart();
        runManagers();
        assertEquals(List.of("action.SAVE", "action.LOAD", "action.SAVE"), actions);
        assertTrue(broadcasts.get(broadcasts.size() - 1).getAction().endsWith("PLAYLIST_LOADED"));
        // The reloaded list is built anew from the file rather than reusing the object in memory.
        assertNotSame(expanded, Audio550171_PlaylistManager.getCurrentPlaylist());
        assertEquals(5, rows(controller.get()).getItemCount());
    }

    @Test
    public void refreshRebuildsThePlaylistWhileItsSpinnerRuns() {
        ActivityController<Audio550171> controller = open();
        actions.clear();
        MenuItem refresh = ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(controller.get().onOptionsItemSelected(refresh));
        // While the refresh runs, the menu item shows an action view as its spinner.
        assertTrue(MenuItemCompat.getActionView(refresh) != null);
        // The EXPAND is taken from the queue by hand so that it runs only after the saved file is
        // deleted, which proves the expansion writes the file again.
        Intent expand = shadowOf(app).getNextStartedService();
        assertEquals(MANAGER + "action.EXPAND", expand.getAction());
        app.deleteFile(FILE);
        runManager(expand);
        // Once the expansion has finished and broadcast, the spinner is removed.
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(5, rows(controller.get()).getItemCount());
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void withNothingPlayingNextAndPreviousMoveTheCursor() {
        Audio550171 screen = open().get();
        Playlist playlist = Audio550171_PlaylistManager.getCurrentPlaylist();
        // The cursor starts at -1, so the first next selects 0 and the second selects 1.
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        assertEquals(1, playlist.getCurrentIndex());
        screen.findViewById(R.id.prev).performClick();
        assertEquals(0, playlist.getCurrentIndex());
        // Repeat all (one tap: one track, two taps: all tracks) lets the cursor wrap at the start.
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // At index 0 with ALL_TRACKS, previous wraps to the last index, 4 of the five tracks.
        screen.findViewById(R.id.prev).performClick();
        assertEquals(4, playlist.getCurrentIndex());
        // A single tap turns shuffle on.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
    }

    @Test
    public void staleMissingAndBrokenFilesAreNotLoaded() throws Exception {
        // A file saved two days ago is stale for a screen's one-day limit, and the screen expands.
        new Playlist.PlaylistFile(music()).write(app, FILE);
        String saved = new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(FILE).toPath()));
        // Replaces only the first line with a time two days (2 × 86400000 ms) in the past and
        // keeps the JSON unchanged.
        String stale = (System.currentTimeMillis() - 2 * 86400000L) + saved.substring(saved.indexOf('\n'));
        // Mode 0 opens the file private and overwrites what is there.
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write(stale.getBytes());
        }
        open();
        assertEquals(List.of("action.LOAD", "action.EXPAND"), actions);
        // The first recorded broadcast is the failed load, and its STATUS extra gives the reason.
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        // The same file with any age allowed (max age 0) loads.
        broadcasts.clear();
        runManager(Audio550171_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());

        // An empty file reads as NOT_FOUND, a timestamp line followed by cut-off JSON as
        // ERROR_LOADING, and null writes no file at all, which is also NOT_FOUND.
        String[][] cases = {{"", "NOT_FOUND"}, {"12\n{\"items\": [", "ERROR_LOADING"}, {null, "NOT_FOUND"}};
        for (String[] c : cases) {
            app.deleteFile(FILE);
            if (c[0] != null) {
                try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
                    out.write(c[0].getBytes());
                }
            }
            broadcasts.clear();
            runManager(Audio550171_PlaylistManager.createLoadIntent(app, FILE));
            assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
            assertEquals(c[1], broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void aSavedPlaylistComesBackWithItsModesAndCursor() throws Exception {
        Playlist playlist = music();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Cursor on the fourth of five tracks, so the saved cursor is not the default -1.
        playlist.setCurrentIndex(3);
        playlist.getItem(3).artist = "Band";
        Playlist.PlaylistFile writer = new Playlist.PlaylistFile(playlist);
        writer.write(app, FILE);

        Playlist.PlaylistFile reader = new Playlist.PlaylistFile();
        reader.open(app, FILE);
        // open reads the header only, so the timestamp is known before read(app) parses the
        // tracks.
        assertEquals(writer.fileTimestamp, reader.fileTimestamp);
        Playlist loaded = reader.read(app);
        // isSameAs compares which playlist it is rather than its tracks; the tracks and modes are
        // checked one by one below.
        assertTrue(loaded.isSameAs(playlist));
        assertEquals("Audio550171/playlist_0", loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(3, loaded.getCurrentIndex());
        assertEquals(5, loaded.size());
        // The restored cursor 3 yields the same item that was edited before saving, along with its
        // artist.
        AudioItem night = loaded.getCurrentItem();
        assertTrue(night.isSameAs(playlist.getItem(3)));
        assertEquals("Night", night.title);
        assertEquals("Band", night.artist);
        assertEquals(AudioItem.TrackType.REMOTE, night.type);
        // The last track's STREAM type is restored as well as the REMOTE type of track 3.
        assertEquals(AudioItem.TrackType.STREAM, loaded.getItem(4).type);
    }

    @Test
    public void playlistsOfOneScreenAreTheSameWhateverTheirTracks() {
        // A builder with no resources yields a playlist with no tracks.
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.path = "Audio550171/playlist_0";
        template.playlistId = Audio550171.class.getName();
        Playlist empty = template.build();
        Playlist full = music();
        // A list with no tracks and the five-track list are the same playlist, because sameness
        // rests on path and id.
        assertTrue(empty.isSameAs(full));
        // The second argument becomes the folder: the expanded list's folder equals the template's
        // path.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(empty.playlistId, empty.playlistName);
        Playlist expanded = expander.expand(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""},
                new String[] {"asset"}).build();
        assertTrue(expanded.isSameAs(full));
        assertEquals("Audio550171/playlist_0", expanded.folder);
        assertFalse(full.isSameAs(null));
        // Changing only the playlistId is enough to end sameness.
        template.playlistId = Audio550174.class.getName();
        assertFalse(template.build().isSameAs(full));
        assertTrue(full.isIdenticalTo(full));
        // Two separate builds from the same arrays are the same playlist but not identical.
        assertFalse(full.isIdenticalTo(music()));
        // Items: the same type and address; the empty placeholder matches nothing.
        assertTrue(AudioItem.isSameTrack(full.getItem(0), music().getItem(0)));
        assertFalse(AudioItem.isSameTrack(null, full.getItem(0)));
        assertFalse(full.getItem(0).isSameAs(AudioItem.empty()));
        // indexOf does not match an equal item taken from another build, whereas indexOfUri finds
        // track 3 by its address.
        assertEquals(-1, full.indexOf(music().getItem(0)));
        assertEquals(3, full.indexOfUri("http://localhost:8765/music/night.wav"));
    }

    @Test
    public void theCursorFollowsTheRepeatAndShuffleModes() {
        Playlist playlist = music();
        // A new list has no cursor, so there is no current item.
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        // An index one past the end, or negative, gives null rather than an exception.
        assertNull(playlist.getItem(5));
        assertNull(playlist.getItemUri(-1));
        assertFalse(playlist.isCurrentIndex(-1));
        // A manual advance from -1 selects 0; previous from 0 with repeat OFF fails and returns
        // false.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.moveToPrevious());

        // OFF stops at the end; ONE_TRACK replays a finished track but a manual next moves on.
        playlist.setCurrentIndex(4);
        // Repeat OFF: completing the last track (4) returns false and leaves the cursor where it
        // is.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(4, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(2);
        // ONE_TRACK replays 2 when the track completes; a manual advance then moves on to 3.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());
        // ALL_TRACKS wraps at the end.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(4);
        // ALL_TRACKS: completing track 4 moves the cursor to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());

        // SHUFFLE plays every track once a round, in its own order, which a copy does not share.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With a fresh order, five completed advances must visit each of the five indexes once.
        playlist.shuffle();
        Set<Integer> round = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
            round.add(playlist.getCurrentIndex());
        }
        assertEquals(5, round.size());
        assertTrue(playlist.sharesShuffleOrder(playlist));
        Playlist copy = music();
        copy.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        boolean differs = false;
        // Up to 20 reshuffles, because a single random order of five tracks matches by chance one
        // time in 120.
        for (int i = 0; i < 20 && ! differs; i++) {
            copy.shuffle();
            differs = ! copy.sharesShuffleOrder(playlist);
        }
        assertTrue(differs);
    }

    @Test
    public void onlyEntriesWithAValidTypeAndFileAreTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "folder");
        assertTrue(expander.isPending());
        // "a.wav" with type asset is kept, the entry with an empty file and the video entry are
        // dropped, and upper-case "STREAM" is accepted, which leaves 2 tracks.
        Playlist playlist = expander.expand(new String[] {"a.wav", "", "b.wav", "c.wav"},
                new String[] {"A", "B", "C", "D"}, new String[] {"", "", "", ""},
                new String[] {"asset", "asset", "video", "STREAM"}).build();
        assertFalse(expander.isPending());
        assertEquals(2, playlist.size());
        assertEquals("a.wav", playlist.getItemUri(0));
        assertTrue(playlist.getItem(1).type.isLiveStream());
        // When no entry survives, build returns null instead of an empty playlist.
        assertNull(new Playlist.PlaylistExpander("id", "folder").expand(new String[] {""}, new String[0],
                new String[0], new String[] {"asset"}).build());
        // Expandability is judged from the types and files arrays of the Audio550174 screen.
        assertTrue(Playlist.isExpandable(app, R.array.Audio550174_track_types, R.array.Audio550174_track_files));
    }
}
