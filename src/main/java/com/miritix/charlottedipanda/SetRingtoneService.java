/*
 * Each intent is handled in turn on the IntentService's worker thread: open supplies the source,
 * RINGTONE_TYPE picks the folder and media-store flag, and the copied file's new media-store row
 * becomes the default. Extras are read under PREFIX, and the outcome is a local broadcast whose
 * action is PREFIX plus RINGTONE_SET or ERROR.
 */
package com.miritix.charlottedipanda;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes AUDIO_ITEM the default sound of RINGTONE_TYPE on a worker thread: copies the bundled asset
 * (under AUDIO_FOLDER) or downloads the remote file into the shared folder for that kind, adds it
 * to the media store and sets it as the default. Then it sends RINGTONE_SET, or ERROR when a step
 * fails. A job that fails once the copy has begun leaves no file.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.miritix.charlottedipanda.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // Without the extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        File file = null;
        // open runs inside the try, so a missing item or an unreadable source also ends in ERROR,
        // before any file exists.
        try (InputStream in = open(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"))) {
            String directory = Environment.DIRECTORY_RINGTONES;
            String kind = MediaStore.Audio.Media.IS_RINGTONE;
            // Any type other than notification or alarm, such as TYPE_ALL, goes to the ringtones
            // folder with the ringtone flag.
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                kind = MediaStore.Audio.Media.IS_NOTIFICATION;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
                kind = MediaStore.Audio.Media.IS_ALARM;
            }
            File folder = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is not checked; if the folder cannot be made, FileOutputStream
            // throws and the job reports ERROR.
            folder.mkdirs();
            // A uri such as sounds/bell.mp3 gives bell.mp3, so two tracks with the same last
            // segment share one file and the later copy overwrites it.
            String name = Uri.parse(item.uri).getLastPathSegment();
            // file is set before the copy starts, so the catch can delete a half-written copy.
            file = new File(folder, name);
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(kind, true);
            // A track set before is replaced in the media store, not listed twice.
            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("The media store refused " + file);
            }
            // Writing the system default needs the permission to write settings; a
            // SecurityException here is caught, deletes the copied file and reports ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            result = "ERROR";
            if (file != null) {
                file.delete();
            }
        }
        // The broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    // The bundled asset under the playlist folder (the uri alone when there is none), or the remote file.
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAssetFile()) {
            String path = item.uri;
            if (folder != null && !folder.isEmpty()) {
                // For example, folder ringtones and uri bell.mp3 open the asset
                // ringtones/bell.mp3.
                path = folder + "/" + path;
            }
            return getAssets().open(path);
        }
        return new URL(item.uri).openStream();
    }
}
