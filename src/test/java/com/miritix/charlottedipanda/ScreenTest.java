package com.miritix.charlottedipanda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The three player screens on their base activity and track adapter, started as the launcher
 * starts them. Robolectric binds the screens to the real AudioService and AudioCacheService, and
 * each test runs the playlist manager work a screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private static final String PLAY = "com.miritix.charlottedipanda.audio.action.PLAY";
    private static final String TRACK_INDEX = "com.miritix.charlottedipanda.extra.TRACK_INDEX";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audioService;
    private AudioCacheService cacheService;

    @Before
    public void bindServices() {
        // Held here: the binders keep only weak references to the services.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /** Starts the screen from the launcher and runs the playlist manager's work it asks for. */
    private <T extends AndromoActivity> ActivityController<T> open(Class<T> screen) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        ActivityController<T> controller = Robolectric.buildActivity(screen, launcher).setup();
        runManagers();
        return controller;
    }

    /** Hands every started playlist-manager intent to its manager, until the screen asks for no more. */
    @SuppressWarnings("unchecked")
    private void runManagers() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.endsWith("_PlaylistManager")) {
                Class<? extends IntentService> manager = (Class<? extends IntentService>) Class.forName(name);
                Robolectric.buildIntentService(manager, intent).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Toolbar toolbar(AndromoActivity screen) {
        return (Toolbar) screen.findViewById(R.id.toolbar);
    }

    private static View row(AndromoActivity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void eachScreenOpensWithItsTitleAndOptionsMenu() throws Exception {
        List<Class<? extends AndromoActivity>> screens = new ArrayList<>();
        screens.add(Audio550171.class);
        screens.add(Audio550174.class);
        screens.add(Audio550175.class);
        String[] titles = {"Music", "Radio", "Sounds"};
        int[] tracks = {5, 4, 5};
        for (int i = 0; i < screens.size(); i++) {
            AndromoActivity screen = open(screens.get(i)).get();
            assertEquals(titles[i], toolbar(screen).getTitle().toString());
            // The parent list is empty: no Up arrow.
            assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
            Menu menu = toolbar(screen).getMenu();
            for (int id : new int[] {R.id.share, R.id.refresh, R.id.goto_current_track, R.id.stop,
                    R.id.shuffle_mode, R.id.repeat_mode})
                assertNotNull(screens.get(i).getSimpleName() + " item " + id, menu.findItem(id));
            assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
            assertFalse(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
            assertEquals(tracks[i], ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        }
    }

    @Test
    public void tappingARowPlaysThatTrack() throws Exception {
        AndromoActivity screen = open(Audio550171.class).get();
        row(screen, 2).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(PLAY, play.getAction());
        assertEquals(2, play.getIntExtra(TRACK_INDEX, -1));
    }

    @Test
    public void longPressingARowOpensItsContextMenu() throws Exception {
        AndromoActivity screen = open(Audio550174.class).get();
        assertTrue(row(screen, 0).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Station jingle", shadowOf(menu).getTitle().toString());
        ListAdapter entries = menu.getListView().getAdapter();
        List<CharSequence> labels = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++)
            labels.add(((MenuItem) entries.getItem(i)).getTitle());
        assertTrue(labels.toString(), labels.contains("Track info"));
        assertTrue(labels.toString(), labels.contains("Share"));
        assertTrue(labels.toString(), labels.contains("Play"));
        // The choice reaches the screen's onContextItemSelected: Play starts the track.
        shadowOf(menu).clickOnItem(labels.indexOf("Play"));
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(PLAY, play.getAction());
        assertEquals(0, play.getIntExtra(TRACK_INDEX, -1));
    }

    @Test
    public void goToCurrentTrackShowsTheToast() throws Exception {
        AndromoActivity screen = open(Audio550175.class).get();
        assertTrue(toolbar(screen).getMenu().performIdentifierAction(R.id.goto_current_track, 0));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotatingKeepsTitleModesAndListPosition() throws Exception {
        ActivityController<Audio550171> controller = open(Audio550171.class);
        Menu menu = toolbar(controller.get()).getMenu();
        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        menu.performIdentifierAction(R.id.repeat_mode_all, 0);
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        list.scrollToPosition(3);
        shadowOf(Looper.getMainLooper()).idle();
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);

        controller.recreate();
        runManagers();
        Audio550171 screen = controller.get();
        assertEquals("Music", toolbar(screen).getTitle().toString());
        menu = toolbar(screen).getMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void adapterShowsOneRowPerTrackAndMarksTheCurrentOne() {
        ContextThemeWrapper context = new ContextThemeWrapper(app, R.style.AppTheme);
        TrackAdapter.OnTrackClickListener noClick = position -> { };
        TrackAdapter.OnTrackContextMenuListener noMenu = (menu, position) -> { };
        TrackAdapter adapter = new TrackAdapter(context, noClick, noMenu, null, R.layout.audio_list_row_audio550171);
        assertEquals(0, adapter.getItemCount());
        assertNull(adapter.getItem(0));

        Playlist playlist = new Playlist.PlaylistBuilder(context).withResources(context,
                R.array.Audio550171_track_files, R.array.Audio550171_track_titles,
                R.array.Audio550171_track_descriptions, R.array.Audio550171_track_types).build();
        boolean[] changed = {false};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changed[0] = true;
            }
        });
        adapter.setPlaylist(playlist);
        assertTrue(changed[0]);
        assertEquals(5, adapter.getItemCount());
        assertEquals("Noon", adapter.getItem(1).title);
        assertNull(adapter.getItem(-1));
        assertNull(adapter.getItem(5));

        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlayerState.Paused;
        TrackAdapter.TrackViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        TextView title = (TextView) holder.itemView.findViewById(R.id.row_title);
        TextView state = (TextView) holder.itemView.findViewById(R.id.row_state);
        adapter.onBindViewHolder(holder, 1);
        assertEquals("Noon", title.getText().toString());
        assertEquals("A higher tone for midday.",
                ((TextView) holder.itemView.findViewById(R.id.row_description)).getText().toString());
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals("Paused", state.getText().toString());
        // A recycled row no longer shows the mark.
        adapter.onBindViewHolder(holder, 0);
        assertEquals("Morning", title.getText().toString());
        assertTrue(title.getTypeface() == null || title.getTypeface().getStyle() == Typeface.NORMAL);
        assertEquals(View.GONE, state.getVisibility());

        // The Radio screen's row has no description view: the title alone.
        TrackAdapter radio = new TrackAdapter(context, noClick, noMenu, playlist, R.layout.audio_list_row_audio550174);
        TrackAdapter.TrackViewHolder radioRow = radio.onCreateViewHolder(new FrameLayout(context), 0);
        radio.onBindViewHolder(radioRow, 4);
        assertEquals("Live radio", ((TextView) radioRow.itemView.findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void timesShowAsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("62:05", TimeFormat.format(3725000));
        assertEquals("0:00", TimeFormat.format(-1));
    }
}
