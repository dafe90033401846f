package com.miritix.charlottedipanda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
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

    private static final String SERVER = "http://localhost:8765";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audioService;
    private AudioCacheService cacheService;
    private HttpTestServer server;
    private int startId;

    @Before
    public void setUp() throws Exception {
        // The music server holds a 3 s file and a 2 s broadcast, but not the interview.
        server = new HttpTestServer(8765).serve("/music/night.wav", 200, "audio/wav", wav(3))
                .serve("/live", 200, "audio/wav", wav(2));
        // The player opens its own descriptors, so a bundled track is known by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String screen : new String[] {"Audio550171", "Audio550174", "Audio550175"})
            registerAssets(app.getAssets(), screen);
        for (String path : new String[] {"/music/night.wav", "/live", "/music/interview.wav"}) {
            DataSource source = DataSource.toDataSource(SERVER + path);
            try {
                register(source, new URL(SERVER + path).openStream());
            } catch (FileNotFoundException e) {
                // Not on the server: the player cannot open it either.
                ShadowMediaPlayer.addException(source, e);
            }
        }
        // Held here: the binders keep only weak references to the services.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** A WAV file of 8000 one-byte samples a second. */
    private static byte[] wav(int seconds) {
        int size = seconds * 8000;
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        return wav.array();
    }

    /** Tells the device's decoder how long the source plays: data bytes at 40 over bytes per second at 28. */
    private static void register(DataSource source, InputStream in) throws IOException {
        ByteBuffer header;
        try (InputStream wav = in) {
            header = ByteBuffer.wrap(wav.readNBytes(44)).order(ByteOrder.LITTLE_ENDIAN);
        }
        ShadowMediaPlayer.addMediaInfo(source,
                new ShadowMediaPlayer.MediaInfo((int) (header.getInt(40) * 1000L / header.getInt(28)), 0));
    }

    /** Registers every bundled track under path (Robolectric lists a folder's files with their subfolders). */
    private static void registerAssets(AssetManager assets, String path) throws IOException {
        String[] names = assets.list(path);
        if (names.length == 0) {
            try (AssetFileDescriptor afd = assets.openFd(path)) {
                register(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                        assets.open(path));
            }
        }
        for (String name : names)
            registerAssets(assets, path + "/" + name);
    }

    /** Starts the screen from the launcher and runs the playlist manager's work it asks for. */
    private <T extends AndromoActivity> ActivityController<T> open(Class<T> screen) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        ActivityController<T> controller = Robolectric.buildActivity(screen, launcher).setup();
        run(0);
        return controller;
    }

    /**
     * Hands every intent the screen started to its service, as the system would, until none is
     * left; then lets millis of playback pass.
     */
    @SuppressWarnings("unchecked")
    private void run(int millis) throws Exception {
        idle(0);
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, ++startId);
            } else if (name.endsWith("_PlaylistManager")) {
                Class<? extends IntentService> manager = (Class<? extends IntentService>) Class.forName(name);
                Robolectric.buildIntentService(manager, intent).create().handleIntent();
            }
            idle(0);
        }
        idle(millis);
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The row at position, scrolled into view. */
    private static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        idle(0);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The player state a row shows, or "" when it shows none. */
    private static String rowState(Activity screen, int position) {
        TextView state = (TextView) row(screen, position).findViewById(R.id.row_state);
        return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
    }

    private static void click(Activity screen, int id) {
        assertTrue(screen.findViewById(id).performClick());
    }

    private static void menu(Activity screen, int id) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void tappedBundledTrackPlaysPausesResumesAndStopsOnEachScreen() throws Exception {
        List<Class<? extends AndromoActivity>> screens = Arrays.asList(Audio550171.class, Audio550174.class,
                Audio550175.class);
        String[] titles = {"Morning", "Station jingle", "Bell"};
        for (int i = 0; i < screens.size(); i++) {
            ActivityController<? extends AndromoActivity> controller = open(screens.get(i));
            AndromoActivity screen = controller.get();
            String name = screens.get(i).getSimpleName();
            SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
            row(screen, 0).performClick();
            run(0);
            assertEquals(name, titles[i], text(screen, R.id.track_title));
            assertEquals(name, "0:01", text(screen, R.id.time_total));
            assertEquals(name, 1000, bar.getMax());
            assertEquals(name, "Playing", rowState(screen, 0));
            assertTrue(name, shown(screen, R.id.pause) && ! shown(screen, R.id.play));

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
            assertTrue(name + " " + bar.getProgress(), bar.getProgress() >= 600 && bar.getProgress() < 1000);
            assertTrue(name, shown(screen, R.id.time_current));
            assertTrue(name, shown(screen, R.id.pause) && ! shown(screen, R.id.play));
            assertEquals(name, "Playing", rowState(screen, 0));

            menu(screen, R.id.stop);
            run(0);
            assertEquals(name, "0:00", text(screen, R.id.time_current));
            assertEquals(name, 0, bar.getProgress());
            assertEquals(name, "", text(screen, R.id.track_title));
            assertTrue(name, shown(screen, R.id.play) && ! shown(screen, R.id.pause));
            assertEquals(name, "Stopped", rowState(screen, 0));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void nextPreviousAndTheSeekBarMoveThePlayback() throws Exception {
        Audio550171 screen = open(Audio550171.class).get();
        row(screen, 1).performClick();
        run(0);
        click(screen, R.id.next);
        run(0);
        assertEquals("Evening", text(screen, R.id.track_title));
        assertEquals("", rowState(screen, 1));
        assertEquals("Playing", rowState(screen, 2));

        // A drag to the middle of the bar.
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        int target = bar.getProgress();
        assertTrue(String.valueOf(target), target > 400 && target < 600);
        run(0);
        assertEquals(target, audioService.getCurrentPosition());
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
        Audio550171 screen = open(Audio550171.class).get();
        // The repeat indicator goes from off to one.
        click(screen, R.id.indicator_repeat);
        row(screen, 1).performClick();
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
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        for (int i = 0; i < 5; i++) {
            played.add(text(screen, R.id.track_title));
            run(bar.getMax());
        }
        assertEquals(played.toString(), 5, played.size());
    }

    @Test
    public void remoteTrackPlaysFromTheServerAndAMissingOneShowsTheError() throws Exception {
        ActivityController<Audio550171> music = open(Audio550171.class);
        row(music.get(), 3).performClick();
        run(0);
        assertEquals("Night", text(music.get(), R.id.track_title));
        assertEquals("0:03", text(music.get(), R.id.time_total));
        assertTrue(audioService.isStreaming());
        // The elapsed time counts on each second.
        run(1500);
        assertEquals("0:01", text(music.get(), R.id.time_current));
        run(1000);
        assertEquals("0:02", text(music.get(), R.id.time_current));
        assertEquals("Playing", rowState(music.get(), 3));
        music.pause().stop().destroy();

        Audio550174 radio = open(Audio550174.class).get();
        assertEquals("No track", text(radio, R.id.track_title));
        row(radio, 2).performClick();
        run(0);
        assertEquals("Unable to play Interview", text(radio, R.id.track_title));
        assertTrue(shown(radio, R.id.play));
        assertEquals("Stopped", rowState(radio, 2));
    }

    @Test
    public void screenComesBackToThePlayingService() throws Exception {
        ActivityController<Audio550171> controller = open(Audio550171.class);
        row(controller.get(), 3).performClick();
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
