/*
 * Opens each of the three player screens through a TestDevice, which starts the screen from its
 * launcher intent, runs the services it starts and relays taps. The tests then check what the
 * screen shows and which service intent it sends. Every test gets its own device, held in a field,
 * so the services it binds last only for that test. Played tracks are read from the application
 * shadow's next started service, so the tap must come before that read. The adapter and
 * time-format tests build their objects directly, without a screen.
 */
package com.miritix.charlottedipanda;

import static com.miritix.charlottedipanda.TestDevice.idle;
import static com.miritix.charlottedipanda.TestDevice.menu;
import static com.miritix.charlottedipanda.TestDevice.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The three player screens on their base activity and track adapter, started as the launcher
 * starts them. The test device binds the screens to the real AudioService and AudioCacheService
 * and runs the services a screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Action and extra of the service intent a tap sends; the tests compare the next started
     * service against them.
     */
    private static final String PLAY = "com.miritix.charlottedipanda.audio.action.PLAY";
    private static final String TRACK_INDEX = "com.miritix.charlottedipanda.extra.TRACK_INDEX";

    /**
     * Held per test instance, because the device's binders keep only weak references to the
     * services it made.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestDevice device = new TestDevice();

    private static Toolbar toolbar(AndromoActivity screen) {
        return screen.findViewById(R.id.toolbar);
    }

    @Test
    public void eachScreenOpensWithItsTitleAndOptionsMenu() throws Exception {
        // The screens, titles and track counts are read with the same index, so the three lists
        // must stay in the same order.
        List<Class<? extends AndromoActivity>> screens = new ArrayList<>();
        screens.add(Audio550171.class);
        screens.add(Audio550174.class);
        screens.add(Audio550175.class);
        String[] titles = {"Music", "Radio", "Sounds"};
        int[] tracks = {5, 4, 5};
        for (int i = 0; i < screens.size(); i++) {
            // open already runs the services the screen started, so the list holds its tracks by
            // the time the recycler is counted below.
            AndromoActivity screen = device.open(screens.get(i)).get();
            assertEquals(titles[i], toolbar(screen).getTitle().toString());
            // The parent list is empty: no Up arrow.
            assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
            // Every screen must offer all six toolbar items; the message names the screen class
            // and item id, so a failure shows which one is missing.
            Menu menu = toolbar(screen).getMenu();
            for (int id : new int[] {R.id.share, R.id.refresh, R.id.goto_current_track, R.id.stop,
                    R.id.shuffle_mode, R.id.repeat_mode})
                assertNotNull(screens.get(i).getSimpleName() + " item " + id, menu.findItem(id));
            // A fresh screen has shuffle off and repeat off checked in their groups.
            assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
            assertFalse(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
            assertEquals(tracks[i], ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        }
    }

    @Test
    public void tappingARowPlaysThatTrack() throws Exception {
        AndromoActivity screen = device.open(Audio550171.class).get();
        // row scrolls position 2 into view first, because the recycler has view holders only for
        // laid-out positions; the intent must then carry index 2.
        row(screen, 2).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(PLAY, play.getAction());
        assertEquals(2, play.getIntExtra(TRACK_INDEX, -1));
    }

    @Test
    public void longPressingARowOpensItsContextMenu() throws Exception {
        AndromoActivity screen = device.open(Audio550174.class).get();
        // performLongClick returns true only when a listener consumed the press; here the press
        // opens the row's context menu as the latest AlertDialog.
        assertTrue(row(screen, 0).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog title is the title of track 0 on the Radio screen.
        assertEquals("Station jingle", shadowOf(menu).getTitle().toString());
        ListAdapter entries = menu.getListView().getAdapter();
        List<CharSequence> labels = new ArrayList<>();
        // The dialog's entries are the menu items themselves, so their titles give the offered
        // labels.
        for (int i = 0; i < entries.getCount(); i++)
            labels.add(((MenuItem) entries.getItem(i)).getTitle());
        assertTrue(labels.toString(), labels.contains("Track info"));
        assertTrue(labels.toString(), labels.contains("Share"));
        assertTrue(labels.toString(), labels.contains("Play"));
        // The choice reaches the screen's onContextItemSelected: Play starts the track.
        shadowOf(menu).clickOnItem(labels.indexOf("Play"));
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(PLAY, play.getAction());
        // Index 0 matches the row that was long-pressed, not the menu entry's position.
        assertEquals(0, play.getIntExtra(TRACK_INDEX, -1));
    }

    @Test
    public void goToCurrentTrackShowsTheToast() throws Exception {
        AndromoActivity screen = device.open(Audio550175.class).get();
        // menu returns true only when the item's action was handled; with nothing current the
        // screen answers with this toast.
        assertTrue(menu(screen, R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotatingKeepsTitleModesAndListPosition() throws Exception {
        ActivityController<Audio550171> controller = device.open(Audio550171.class);
        // Non-default modes are chosen so that a checked state after recreation can only come from
        // saved state.
        menu(controller.get(), R.id.shuffle_mode_on);
        menu(controller.get(), R.id.repeat_mode_all);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        list.scrollToPosition(3);
        // The scroll takes effect at the next layout pass, which idle runs. The first fully
        // visible row must then be past 0, or the check after rotation would pass trivially.
        idle(0);
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);

        // recreate destroys the activity and builds a new one from its saved state; run then
        // handles the service intents the new instance started.
        controller.recreate();
        device.run(0);
        // get now returns the new instance, so the toolbar and the list are looked up again.
        Audio550171 screen = controller.get();
        assertEquals("Music", toolbar(screen).getTitle().toString());
        Menu menu = toolbar(screen).getMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        list = screen.findViewById(R.id.recycler);
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void adapterShowsOneRowPerTrackAndMarksTheCurrentOne() {
        // The adapter is built on a context themed with the app theme, so its rows inflate as they
        // would on a screen.
        ContextThemeWrapper context = new ContextThemeWrapper(app, R.style.AppTheme);
        TrackAdapter.OnTrackClickListener noClick = position -> { };
        TrackAdapter.OnTrackContextMenuListener noMenu = (menu, position) -> { };
        // With no playlist, the count is 0 and getItem returns null even for position 0.
        TrackAdapter adapter = new TrackAdapter(context, noClick, noMenu, null, R.layout.audio_list_row_audio550171);
        assertEquals(0, adapter.getItemCount());
        assertNull(adapter.getItem(0));

        // The same resource arrays the Music screen uses, giving five tracks.
        Playlist playlist = new Playlist.PlaylistBuilder(context).withResources(context,
                R.array.Audio550171_track_files, R.array.Audio550171_track_titles,
                R.array.Audio550171_track_descriptions, R.array.Audio550171_track_types).build();
        // A one-element array lets the anonymous observer set a flag from inside the callback.
        boolean[] changed = {false};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changed[0] = true;
            }
        });
        adapter.setPlaylist(playlist);
        // setPlaylist must report a full data change through onChanged, not only item-range
        // notices.
        assertTrue(changed[0]);
        assertEquals(5, adapter.getItemCount());
        assertEquals("Noon", adapter.getItem(1).title);
        // Positions outside 0..4 on either side give null instead of throwing.
        assertNull(adapter.getItem(-1));
        assertNull(adapter.getItem(5));

        // Track 1 is made current and paused, so binding position 1 must show a bold title and the
        // state text "Paused".
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlayerState.Paused;
        // The FrameLayout serves only as the parent for the inflated row's layout parameters; view
        // type 0 is the only one used.
        TrackAdapter.TrackViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        TextView title = holder.itemView.findViewById(R.id.row_title);
        TextView state = holder.itemView.findViewById(R.id.row_state);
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
        // A cleared typeface may be null or normal; either counts as no mark.
        assertTrue(title.getTypeface() == null || title.getTypeface().getStyle() == Typeface.NORMAL);
        assertEquals(View.GONE, state.getVisibility());

        // The Radio screen's row has no description view: the title alone.
        TrackAdapter radio = new TrackAdapter(context, noClick, noMenu, playlist, R.layout.audio_list_row_audio550174);
        // The Radio row layout is bound to position 4 of the Music playlist; binding must still
        // work without a description view.
        TrackAdapter.TrackViewHolder radioRow = radio.onCreateViewHolder(new FrameLayout(context), 0);
        radio.onBindViewHolder(radioRow, 4);
        assertEquals("Live radio", ((TextView) radioRow.itemView.findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void timesShowAsMinutesAndSeconds() {
        // Milliseconds become m:ss with the seconds rounded down and padded: 59999 gives 59 s, so
        // "0:59". 3725000 is 3725 s, and minutes are not split into hours, so "62:05". A negative
        // time shows as "0:00".
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("62:05", TimeFormat.format(3725000));
        assertEquals("0:00", TimeFormat.format(-1));
    }
}
