/*
 * Tests setting a track as the ringtone, notification or alarm sound through SetRingtoneService,
 * first on its own and then from each of the three screens. A direct call builds an intent with
 * the item, folder and sound type. The intent is passed through a Parcel and run to completion,
 * and exactly one broadcast must come back. The checks then read the copied file in the public
 * folder for that type, the row inserted in the media store and the system default for the type.
 * The screen tests open each screen through TestDevice and pick a row's menu entry with choose.
 * They answer the storage or write-settings requests and check the service intent, the toast or
 * the share intent that follows. SCREENS, FOLDERS, REMOTE_ROWS and LIVE_ROWS are parallel arrays
 * indexed by screen.
 */
package com.miritix.charlottedipanda;

import static com.miritix.charlottedipanda.TestDevice.choose;
import static com.miritix.charlottedipanda.TestDevice.idle;
import static com.miritix.charlottedipanda.TestDevice.menu;
import static com.miritix.charlottedipanda.TestDevice.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * Setting a track as the ringtone, notification or alarm sound, and sharing a track: first
 * SetRingtoneService on its own, then both as a user picks them on each screen, from a row's
 * context menu or the toolbar. External storage is mounted and the device has a phone.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {

    /**
     * Prefix for the service's extras and broadcasts; runService strips it, leaving "RINGTONE_SET"
     * or "ERROR".
     */
    private static final String SERVICE = "com.miritix.charlottedipanda.SetRingtoneService.";
    private static final String MUSIC = "Audio550171/playlist_0";
    private static final String SET_NOTIFICATION = "Set as notification sound";

    /**
     * An array of a generic class type can only be created raw, hence the unchecked cast.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends AndromoActivity>[] SCREENS =
            new Class[] {Audio550171.class, Audio550174.class, Audio550175.class};
    /**
     * Folder i belongs to screen i and is the value the screen sends as AUDIO_FOLDER.
     */
    private static final String[] FOLDERS = {MUSIC, "Audio550174/playlist_1", "Audio550175/playlist_2"};
    // Per screen: its first row is a bundled track; these rows are a remote file and a live stream.
    private static final int[] REMOTE_ROWS = {3, 2, 3};
    /**
     * LIVE_ROWS is used by the live stream test and REMOTE_ROWS by the sharing test.
     */
    private static final int[] LIVE_ROWS = {4, 1, 4};

    private final Application app = RuntimeEnvironment.getApplication();
    // The broadcasts as the screens register for them.
    private final List<Intent> results = TestDevice.record(SERVICE, "RINGTONE_SET", "ERROR");
    /**
     * Opens the screens and holds the audio service that the sharing test drives.
     */
    private final TestDevice device = new TestDevice();

    @Before
    public void setUp() {
        // The service copies tracks into the public external folders, which requires mounted
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app targets API 28, so it names the media store row's file itself. Robolectric's fake
        // media store plays an app of a later target, which may not: this device's media store only
        // records the rows added.
        ShadowContentResolver.registerProviderInternal("media", null);
    }

    /** The Music screen's playlist as its manager builds it. */
    private Playlist music() {
        // Unlike the screen's own list, no playlistId is set; the service only reads the item and
        // the folder.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = MUSIC;
        return builder.withResources(app, R.array.Audio550171_track_files, R.array.Audio550171_track_titles,
                R.array.Audio550171_track_descriptions, R.array.Audio550171_track_types).build();
    }

    private String set(AudioItem item, String folder, int type) {
        return runService(new Intent(app, SetRingtoneService.class).putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", folder).putExtra(SERVICE + "RINGTONE_TYPE", type));
    }

    /** Delivers the intent as the system does, through a parcel, and returns the one broadcast sent. */
    private String runService(Intent intent) {
        // Writing and reading back a Parcel runs AudioItem's Parcelable code exactly as a real
        // delivery would.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without this class loader the unparcelled extras could not rebuild the AudioItem.
        delivered.setExtrasClassLoader(AudioItem.class.getClassLoader());
        // handleIntent runs the work synchronously; destroy then ends the service before its
        // broadcast is read.
        Robolectric.buildIntentService(SetRingtoneService.class, delivered).create().handleIntent().destroy();
        idle(0);
        // The message lists every broadcast received if the count is not exactly one.
        assertEquals(results.toString(), 1, results.size());
        // Removing the broadcast leaves the list empty for the next call.
        return results.remove(0).getAction().substring(SERVICE.length());
    }

    private static File tone(String directory, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(directory), name);
    }

    private byte[] asset(String path) throws IOException {
        try (InputStream in = app.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    /** The values of the last media store row, which must be an audio row. */
    private ContentValues lastRow() {
        List<ShadowContentResolver.InsertStatement> rows = shadowOf(app.getContentResolver()).getInsertStatements();
        ShadowContentResolver.InsertStatement row = rows.get(rows.size() - 1);
        // The last insert must target the external audio table; an insert into any other table
        // fails here.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row.getUri());
        return row.getContentValues();
    }

    /** The address Robolectric's media store gives the nth row added. */
    private static Uri rowUri(int n) {
        // Ids follow insert order within a test: the first row added is 1, the second is 2.
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, n);
    }

    private Uri defaultOf(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    @Test
    public void aBundledTrackBecomesTheDefaultRingtone() throws Exception {
        // Row 0 of the Music screen is a bundled track; the saved file takes the name from its
        // uri.
        assertEquals("RINGTONE_SET", set(music().getItem(0), MUSIC, RingtoneManager.TYPE_RINGTONE));
        File file = tone(Environment.DIRECTORY_RINGTONES, "morning.wav");
        assertArrayEquals(asset(MUSIC + "/morning.wav"), Files.readAllBytes(file.toPath()));
        ContentValues row = lastRow();
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Morning", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // The only insert in this test gets id 1, and the default ringtone must point to it.
        assertEquals(rowUri(1), defaultOf(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void notificationAndAlarmSoundsGoToTheirOwnFoldersAndDefaults() throws Exception {
        Playlist music = music();
        AudioItem night = music.getItem(3);
        byte[] body = asset(MUSIC + "/evening.wav");
        // Port 0 lets the server pick a free port; the bytes served come from a bundled asset and
        // must be exactly what is saved.
        try (HttpTestServer server = new HttpTestServer(0).serve("/music/night.wav", 200, "audio/x-wav", body)) {
            // A remote file is downloaded.
            night.uri = server.url() + "/music/night.wav";
            assertEquals("RINGTONE_SET", set(night, MUSIC, RingtoneManager.TYPE_NOTIFICATION));
        }
        assertArrayEquals(body, Files.readAllBytes(tone(Environment.DIRECTORY_NOTIFICATIONS, "night.wav").toPath()));
        assertTrue(lastRow().getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));

        // Without a folder the uri alone names the asset.
        AudioItem noon = music.getItem(1);
        // With an empty folder the uri must carry the folder itself.
        noon.uri = MUSIC + "/noon.wav";
        assertEquals("RINGTONE_SET", set(noon, "", RingtoneManager.TYPE_ALARM));
        assertArrayEquals(asset(MUSIC + "/noon.wav"), Files.readAllBytes(tone(Environment.DIRECTORY_ALARMS, "noon.wav").toPath()));
        assertTrue(lastRow().getAsBoolean(MediaStore.Audio.Media.IS_ALARM));

        assertEquals(rowUri(1), defaultOf(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(rowUri(2), defaultOf(RingtoneManager.TYPE_ALARM));
        // Each type sets only its own default; the ringtone is never touched, so it stays null.
        assertNull(defaultOf(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aMissingAssetOrRemoteFileSendsErrorAndSetsNothing() throws Exception {
        Playlist music = music();
        AudioItem morning = music.getItem(0);
        // No asset exists under this name, so the copy fails before anything is written.
        morning.uri = "missing.wav";
        assertEquals("ERROR", set(morning, MUSIC, RingtoneManager.TYPE_RINGTONE));
        AudioItem night = music.getItem(3);
        // The server has no routes, so the download gets an error response.
        try (HttpTestServer server = new HttpTestServer(0)) {
            // The server has no such file.
            night.uri = server.url() + "/music/night.wav";
            assertEquals("ERROR", set(night, MUSIC, RingtoneManager.TYPE_RINGTONE));
        }
        String[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).list();
        // File.list returns null when the folder was never created, which counts as empty too.
        assertTrue(files == null || files.length == 0);
        // A failed copy inserts no row and sets no default.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(defaultOf(RingtoneManager.TYPE_RINGTONE));
    }

    /** The last intent for the service that the screen started since the last call, or null. */
    private Intent started(Class<?> service) {
        // Drains the whole queue, so intents for other services started before the call are lost.
        Intent found = null;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(service.getName()))
                found = intent;
        return found;
    }

    @Test
    public void eachScreenSetsABundledTrackThroughTheService() throws Exception {
        // With the permission granted up front, no storage request interrupts the menu pick.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] labels = {"Set as ringtone", SET_NOTIFICATION, "Set as alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        // The first row of each screen; the item's uri holds only the file name, and the folder
        // travels as a separate extra.
        String[] names = {"morning.wav", "jingle.wav", "bell.wav"};
        for (int i = 0; i < SCREENS.length; i++) {
            // Screen i uses sound type i, so each type is covered by one screen.
            choose(device.open(SCREENS[i]).get(), 0, labels[i]);
            Intent intent = started(SetRingtoneService.class);
            assertEquals(names[i], ((AudioItem) intent.getParcelableExtra(SERVICE + "AUDIO_ITEM")).uri);
            assertEquals(FOLDERS[i], intent.getStringExtra(SERVICE + "AUDIO_FOLDER"));
            assertEquals(types[i], intent.getIntExtra(SERVICE + "RINGTONE_TYPE", -1));

            assertEquals("RINGTONE_SET", runService(intent));
            File file = tone(directories[i], names[i]);
            assertArrayEquals(asset(FOLDERS[i] + "/" + names[i]), Files.readAllBytes(file.toPath()));
            assertEquals(file.getAbsolutePath(), lastRow().getAsString(MediaStore.MediaColumns.DATA));
            // Each pass inserts one row, so the row for screen i is i + 1.
            assertEquals(rowUri(i + 1), defaultOf(types[i]));
        }
    }

    /** Answers the screen's storage permission request as the device's permission screen does. */
    private static void answerStorageRequest(AndromoActivity activity, int result) {
        // The platform's permission request activity reads and returns the permission names under
        // this extra.
        String namesExtra = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ask.getStringArrayExtra(namesExtra));
        // The result carries the names and one grant code per name, as the platform sends back a
        // permission answer.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(namesExtra,
                ask.getStringArrayExtra(namesExtra)).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                new int[] {result}));
    }

    @Test
    public void theStoragePermissionIsAskedForAndARefusalSetsNothing() throws Exception {
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            AndromoActivity activity = device.open(screen).get();
            choose(activity, 0, SET_NOTIFICATION);
            answerStorageRequest(activity, PackageManager.PERMISSION_DENIED);
            // After a refusal nothing is started.
            assertNull(started(SetRingtoneService.class));

            // Granted on the next try: the sound asked for is set.
            choose(activity, 0, "Set as alarm sound");
            answerStorageRequest(activity, PackageManager.PERMISSION_GRANTED);
            Intent intent = started(SetRingtoneService.class);
            // The screen's name in the message identifies which screen failed.
            assertEquals(screen.getSimpleName(), RingtoneManager.TYPE_ALARM,
                    intent.getIntExtra(SERVICE + "RINGTONE_TYPE", -1));
        }
    }

    private void allowWriteSettings(boolean allowed) {
        // Whether the app may write system settings is read from this app op; MODE_ERRORED denies
        // it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Picks the notification entry, agrees to open the settings screen and returns what it started. */
    private ShadowActivity.IntentForResult askForWriteSettings(AndromoActivity activity) {
        choose(activity, 0, SET_NOTIFICATION);
        // The screen explains why it needs write access in a dialog before leaving for the
        // settings screen.
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Agreeing opens the system screen where the user can allow writing settings.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenComesFirst() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            // Reset on each pass, because the previous screen's pass ended with the op allowed.
            allowWriteSettings(false);
            AndromoActivity activity = device.open(screen).get();
            ShadowActivity.IntentForResult settings = askForWriteSettings(activity);
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            // The settings screen is opened for this app's package only.
            assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());
            // The user comes back without allowing it. The settings screen gives no result: the
            // screen checks the grant itself.
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            assertNull(started(SetRingtoneService.class));

            settings = askForWriteSettings(activity);
            // Allowed before the return, so the screen's own check passes even though the result
            // is RESULT_CANCELED.
            allowWriteSettings(true);
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            Intent intent = started(SetRingtoneService.class);
            assertEquals(screen.getSimpleName(), RingtoneManager.TYPE_NOTIFICATION,
                    intent.getIntExtra(SERVICE + "RINGTONE_TYPE", -1));
        }
    }

    @Test
    public void aLiveStreamIsRefusedWithAToast() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int i = 0; i < SCREENS.length; i++) {
            // The live stream row is rejected before any permission check or service start.
            choose(device.open(SCREENS[i]).get(), LIVE_ROWS[i], SET_NOTIFICATION);
            assertEquals("Unable to set a live stream as notification sound", ShadowToast.getTextOfLatestToast());
            assertNull(started(SetRingtoneService.class));
        }
    }

    /** The text of the share the screen started. */
    private static String sharedText(AndromoActivity activity) {
        // The share is started directly as ACTION_SEND with plain text, not wrapped in a chooser.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharingFromTheMenuOrTheToolbarSendsTheListeningText() throws Exception {
        String[] bundled = {"Morning", "Station jingle", "Bell"};
        String[] remote = {"Night", "Interview", "Whistle"};
        for (int i = 0; i < SCREENS.length; i++) {
            AndromoActivity activity = device.open(SCREENS[i]).get();
            choose(activity, 0, "Share");
            // The row's menu shares only the title.
            assertEquals("Listening to " + bundled[i], sharedText(activity));

            // The toolbar shares the track that plays, with its address.
            RecyclerView list = activity.findViewById(R.id.recycler);
            String uri = ((TrackAdapter) list.getAdapter()).getItem(REMOTE_ROWS[i]).uri;
            // ShadowMediaPlayer can only prepare a source it knows about; here the track is 1000
            // ms long with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
            row(activity, REMOTE_ROWS[i]).performClick();
            // The screen only starts the audio service, so its start intent is delivered by hand
            // to the device's service.
            device.audioService.onStartCommand(started(AudioService.class), 0, 1);
            idle(0);
            assertTrue(device.audioService.isPlaying());
            // menu returns whether the screen handled the share item.
            assertTrue(menu(activity, R.id.share));
            // The toolbar text adds the playing track's address after its title.
            assertEquals("Listening to " + remote[i] + " " + uri, sharedText(activity));
        }
    }
}
