/*
 * Opens each player screen through TestDevice, taps rows, buttons and menu items, then calls run
 * so the started intents reach AudioService and playback time passes. setUp serves two generated
 * WAV files on the fixed address and registers each screen's bundled tracks. It also registers
 * each remote source with Robolectric's MediaPlayer, or an error for the source the server lacks.
 * The tests then read the track title, times, seek bar, play/pause buttons and each row's state
 * text.
 */
package com.miritix.charlottedipanda;

import static com.miritix.charlottedipanda.TestDevice.menu;
import static com.miritix.charlottedipanda.TestDevice.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileNotFoundException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Playback through the three player screens: the user's taps and menu choices, the PLAY, PAUSE,
 * STOP, PREV and NEXT intents they start handed to the bound AudioService as the system would, and
 * what the player controls and rows show. Robolectric's MediaPlayer plays each source as long as
 * its WAV header says; the remote tracks come from a local server at the playlists' address.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest {

    /**
     * Fixed port 8765, the one in the playlists' remote addresses, so those addresses reach this
     * server.
     */
    private static final String SERVER = "http://localhost:8765";

    private final TestDevice device = new TestDevice();
    private HttpTestServer server;

    @Before
    public void setUp() throws Exception {
        // The music server holds a 3 s file and a 2 s broadcast, but not the interview.
        server = new HttpTestServer(8765).serve("/music/night.wav", 200, "audio/wav", wav(3))
                .serve("/live", 200, "audio/wav", wav(2));
        for (String screen : new String[] {"Audio550171", "Audio550174", "Audio550175"})
            TestDevice.registerBundledTracks(screen);
        for (String path : new String[] {"/music/night.wav", "/live", "/music/interview.wav"}) {
            // The DataSource is built from the same address the player is later given, so the
            // registration matches it.
            DataSource source = DataSource.toDataSource(SERVER + path);
            try {
                // openStream hands the served WAV to TestDevice. For a missing path the 404 reply
                // makes URLConnection throw FileNotFoundException.
                TestDevice.register(source, new URL(SERVER + path).openStream());
            } catch (FileNotFoundException e) {
                // Not on the server: the player cannot open it either.
                ShadowMediaPlayer.addException(source, e);
            }
        }
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** A WAV file of 8000 one-byte samples a second. */
    private static byte[] wav(int seconds) {
        // One byte per sample at 8000 Hz: wav(3) holds 24000 data bytes after the 44-byte header.
        int size = seconds * 8000;
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // Standard PCM header: RIFF size 36 + data size, a 16-byte fmt chunk with format 1, one
        // channel, 8000 Hz and 8000 bytes a second. Then block align 1, 8 bits a sample, and the
        // data size, so the duration is size / 8000 seconds.
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        return wav.array();
    }

    /** Runs the intents the screen started, as the system would, then lets millis of playback pass. */
    private void run(int millis) throws Exception {
        device.run(millis);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The player state a row shows, or "" when it shows none. */
    private static String rowState(Activity screen, int position) {
        TextView state = (TextView) row(screen, position).findViewById(R.id.row_state);
        // A hidden state view counts as no state, so rows that are not playing compare equal to
        // "".
        return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
    }

    private static void click(Activity screen, int id) {
        // performClick returns true only when a listener handled the click, so an unhandled button
        // fails here.
        assertTrue(screen.findViewById(id).performClick());
    }

    @Test
    public void tappedBundledTrackPlaysPausesResumesAndStopsOnEachScreen() throws Exception {
        List<Class<? extends AndromoActivity>> screens = Arrays.asList(Audio550171.class, Audio550174.class,
                Audio550175.class);
        String[] titles = {"Morning", "Station jingle", "Bell"};
        for (int i = 0; i < screens.size(); i++) {
            ActivityController<? extends AndromoActivity> controller = device.open(screens.get(i));
            AndromoActivity screen = controller.get();
            String name = screens.get(i).getSimpleName();
            SeekBar bar = screen.findViewById(R.id.seekbar);
            // run(0) delivers the PLAY intent the tap started without letting any playback time
            // pass.
            row(screen, 0).performClick();
            run(0);
            assertEquals(name, titles[i], text(screen, R.id.track_title));
            // The bundled first tracks last one second: the total reads "0:01" and the bar's
            // maximum is the duration in milliseconds.
            assertEquals(name, "0:01", text(screen, R.id.time_total));
            assertEquals(name, 1000, bar.getMax());
            assertEquals(name, "Playing", rowState(screen, 0));
            assertTrue(name, shown(screen, R.id.pause) && ! shown(screen, R.id.play));

            // Pauses 600 ms into the track.
            run(600);
            click(screen, R.id.pause);
            run(0);
            assertTrue(name, shown(screen, R.id.play) && ! shown(screen, R.id.pause));
            assertEquals(name, "Paused", rowState(screen, 0));
            // The paused time blinks.
            run(500);
            int blink = screen.findViewById(R.id.time_current).getVisibility();
            run(500);
            assertNotEquals(name, blink, screen.findViewById(R.id.time_current).getVisibility());

            // Play resumes where the track paused, and the time stops blinking.
            click(screen, R.id.play);
            run(0);
            // At least 600 shows playback resumed from the pause point, and below 1000 shows it
            // has not ended.
            assertTrue(name + " " + bar.getProgress(), bar.getProgress() >= 600 && bar.getProgress() < 1000);
            assertTrue(name, shown(screen, R.id.time_current));
            assertTrue(name, shown(screen, R.id.pause) && ! shown(screen, R.id.play));
            assertEquals(name, "Playing", rowState(screen, 0));

            // Stop clears the title and time and returns the bar to 0, but the row keeps a
            // "Stopped" state.
            menu(screen, R.id.stop);
            run(0);
            assertEquals(name, "0:00", text(screen, R.id.time_current));
            assertEquals(name, 0, bar.getProgress());
            assertEquals(name, "", text(screen, R.id.track_title));
            assertTrue(name, shown(screen, R.id.play) && ! shown(screen, R.id.pause));
            assertEquals(name, "Stopped", rowState(screen, 0));
            // Each screen is torn down before the next one opens.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void downloadAndPlayOfAListNeverSavedPlaysOnceTheScreenHasExpandedIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Class<? extends AndromoActivity>> screens = Arrays.asList(Audio550171.class, Audio550174.class,
                Audio550175.class);
        // One load intent per screen, each for its own playlist file.
        Intent[] loads = {Audio550171_PlaylistManager.createLoadIntent(app, "Audio550171_playlist.json"),
                Audio550174_PlaylistManager.createLoadIntent(app, "Audio550174_playlist.json"),
                Audio550175_PlaylistManager.createLoadIntent(app, "Audio550175_playlist.json")};
        String[] titles = {"Morning", "Station jingle", "Bell"};
        for (int i = 0; i < screens.size(); i++) {
            // The cache service's request: the service asks the manager to load the list, which fails.
            device.audioService.onStartCommand(new Intent("com.miritix.charlottedipanda.audio.action.PLAY")
                    .putExtra("com.miritix.charlottedipanda.extra.TRACK_INDEX", 0)
                    .putExtra("com.miritix.charlottedipanda.extra.PLAYLIST_ID", screens.get(i).getName())
                    .putExtra("com.miritix.charlottedipanda.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(app, i, loads[i], 0)), 0, 1);
            // The screen has it expanded instead, and the waiting request plays it.
            AndromoActivity screen = device.open(screens.get(i)).get();
            // Nothing else is started between the request and the screen opening, so the waiting
            // request is what plays track 0.
            assertEquals(titles[i], text(screen, R.id.track_title));
            assertEquals(titles[i], "Playing", rowState(screen, 0));
        }
    }

    @Test
    public void theTrackALaunchAsksForPlaysOnceAndNotAgainOnARecreation() throws Exception {
        for (Class<? extends AndromoActivity> type : Arrays.asList(Audio550171.class, Audio550174.class,
                Audio550175.class)) {
            Intent launch = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("AutoPlayTrack", 0);
            // setup() takes the activity through create, start and resume with the AutoPlayTrack
            // extra.
            ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(type, launch).setup();
            run(0);
            assertEquals(type.getSimpleName(), "Playing", rowState(controller.get(), 0));
            menu(controller.get(), R.id.stop);
            run(0);
            // The recreated screen gets the same launch intent, yet the row stays Stopped: the
            // autoplay request is used once.
            controller.recreate();
            run(0);
            assertEquals(type.getSimpleName(), "Stopped", rowState(controller.get(), 0));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void nextPreviousAndTheSeekBarMoveThePlayback() throws Exception {
        Audio550171 screen = device.open(Audio550171.class).get();
        // Row 1 then next moves to row 2, "Evening", and row 1's state is cleared.
        row(screen, 1).performClick();
        run(0);
        click(screen, R.id.next);
        run(0);
        assertEquals("Evening", text(screen, R.id.track_title));
        assertEquals("", rowState(screen, 1));
        assertEquals("Playing", rowState(screen, 2));

        // A drag to the middle of the bar.
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // x is the middle of the track area between the paddings. Down and up at the same point
        // set the progress there.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        int target = bar.getProgress();
        // Around half of the track's 1000 ms maximum.
        assertTrue(String.valueOf(target), target > 400 && target < 600);
        run(0);
        // Once the seek is delivered, the service position equals the bar's progress in
        // milliseconds.
        assertEquals(target, device.audioService.getCurrentPosition());
        // From there the track ends sooner: the next one plays.
        run(600);
        assertEquals("Night", text(screen, R.id.track_title));

        click(screen, R.id.prev);
        run(0);
        assertEquals("Evening", text(screen, R.id.track_title));
        assertEquals("Playing", rowState(screen, 2));
        assertEquals("", rowState(screen, 3));
    }

    @Test
    public void finishedTrackIsFollowedAsTheIndicatorsAndMenuSet() throws Exception {
        Audio550171 screen = device.open(Audio550171.class).get();
        // The repeat indicator goes from off to one.
        click(screen, R.id.indicator_repeat);
        row(screen, 1).performClick();
        // Repeat one: after 1000 ms, row 1's track, "Noon", is playing again.
        run(1000);
        assertEquals("Noon", text(screen, R.id.track_title));
        assertEquals("Playing", rowState(screen, 1));

        // All: the last track is followed by the first.
        click(screen, R.id.indicator_repeat);
        row(screen, 4).performClick();
        run(2000);
        assertEquals("Morning", text(screen, R.id.track_title));
        assertEquals("Playing", rowState(screen, 0));

        // Off: the list ends after the last track.
        click(screen, R.id.indicator_repeat);
        row(screen, 4).performClick();
        run(2000);
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("Stopped", rowState(screen, 4));
        assertTrue(shown(screen, R.id.play));

        // Shuffled, repeating all: from any track, the next four finished tracks bring the other four.
        menu(screen, R.id.shuffle_mode_on);
        menu(screen, R.id.repeat_mode_all);
        row(screen, 2).performClick();
        run(0);
        Set<String> played = new HashSet<>();
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Each step waits bar.getMax() ms, the current track's full length, so the next track
        // starts. Five distinct titles means all five tracks played.
        for (int i = 0; i < 5; i++) {
            played.add(text(screen, R.id.track_title));
            run(bar.getMax());
        }
        assertEquals(played.toString(), 5, played.size());
    }

    @Test
    public void remoteTrackPlaysFromTheServerAndAMissingOneShowsTheError() throws Exception {
        ActivityController<Audio550171> music = device.open(Audio550171.class);
        // Row 3 is the 3-second WAV from the server, played as a stream.
        row(music.get(), 3).performClick();
        run(0);
        assertEquals("Night", text(music.get(), R.id.track_title));
        assertEquals("0:03", text(music.get(), R.id.time_total));
        assertTrue(device.audioService.isStreaming());
        // The elapsed time counts on each second.
        run(1500);
        assertEquals("0:01", text(music.get(), R.id.time_current));
        run(1000);
        assertEquals("0:02", text(music.get(), R.id.time_current));
        assertEquals("Playing", rowState(music.get(), 3));
        music.pause().stop().destroy();

        Audio550174 radio = device.open(Audio550174.class).get();
        // Before any tap the radio screen shows "No track". Row 2 is the interview that the server
        // lacks, so the player's error replaces the title and the row is left stopped.
        assertEquals("No track", text(radio, R.id.track_title));
        row(radio, 2).performClick();
        run(0);
        assertEquals("Unable to play Interview", text(radio, R.id.track_title));
        assertTrue(shown(radio, R.id.play));
        assertEquals("Stopped", rowState(radio, 2));
    }

    @Test
    public void screenComesBackToThePlayingService() throws Exception {
        ActivityController<Audio550171> controller = device.open(Audio550171.class);
        row(controller.get(), 3).performClick();
        // One second of play, then one more while the screen is stopped, gives the "0:02" read
        // after it comes back.
        run(1000);
        // Away while the track plays on; back on the same screen.
        controller.pause().stop();
        run(1000);
        controller.restart().resume();
        run(0);
        Audio550171 screen = controller.get();
        assertEquals("Night", text(screen, R.id.track_title));
        assertEquals("0:03", text(screen, R.id.time_total));
        assertEquals("0:02", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.pause));
        assertEquals("Playing", rowState(screen, 3));

        // It follows the service again: paused, then the screen is made anew.
        click(screen, R.id.pause);
        run(0);
        assertTrue(shown(screen, R.id.play));
        // The recreated screen takes the paused state from the service: the same title and time,
        // the play button, and a blinking time.
        controller.recreate();
        run(0);
        screen = controller.get();
        assertEquals("Night", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.play) && ! shown(screen, R.id.pause));
        assertEquals("Paused", rowState(screen, 3));
        run(500);
        int blink = screen.findViewById(R.id.time_current).getVisibility();
        run(500);
        assertNotEquals(blink, screen.findViewById(R.id.time_current).getVisibility());
    }
}
