/*
 * Downloads one address to one file per request on IntentService's single worker thread. It sends
 * local broadcasts that carry all the request's extras, so receivers can tell downloads apart.
 * Requests run in arrival order, while a CANCEL is recorded at once in onStartCommand on the main
 * thread. The running or queued download of that address then sees the cancel between chunks. Each
 * download ends with one of DOWNLOADED, CANCELLED or ERROR, and any file left by the last two is
 * deleted.
 */
package com.miritix.charlottedipanda;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on a worker thread, and reports
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR as local broadcasts that echo the
 * request's extras. A CANCEL request is handled in onStartCommand on the main thread, while a
 * download runs. A failed or cancelled download leaves no file.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.miritix.charlottedipanda.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.miritix.charlottedipanda.FileDownloader.broadcast.";
    private static final String ACCEPT_HEADER_EXTRA = "com.miritix.charlottedipanda.extra.ACCEPT_HEADER";
    private static final String UNACCEPTABLE_MIME_TYPES_EXTRA =
            "com.miritix.charlottedipanda.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String TIMESTAMP_EXTRA = "com.miritix.charlottedipanda.extra.TIMESTAMP";
    private static final String PROGRESS_BYTES_EXTRA = "com.miritix.charlottedipanda.extra.PROGRESS_BYTES";
    private static final String TOTAL_BYTES_EXTRA = "com.miritix.charlottedipanda.extra.TOTAL_BYTES";

    // PROGRESS is sent at most this often, so the notification is not flooded.
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    // The latest cancel time of each address. A request stamped no later than it is cancelled.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs before the intent is queued, so the cancel takes effect while an
        // earlier download is still running. E.g. a cancel stamped 150 stops a request stamped 100
        // but not one stamped 200; a missing timestamp reads as 0.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA),
                    intent.getLongExtra(TIMESTAMP_EXTRA, 0));
        }
        // The CANCEL intent is still queued, which is why onHandleIntent skips intents that have
        // an action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was already handled in onStartCommand.
        if (intent.getAction() != null) {
            return;
        }
        // Every request extra, including FROM_URI and TO_PATH, is copied onto each broadcast of
        // this download.
        Intent broadcast = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        File file = new File(intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA));
        // CANCELLED stays when download() returns false; an exception turns the result into ERROR
        // with the exception's text.
        String result = "CANCELLED";
        try {
            if (download(intent, file, broadcast)) {
                result = "DOWNLOADED";
            }
        } catch (Exception e) {
            result = "ERROR";
            broadcast.putExtra(AudioCacheService.ERROR_MESSAGE_EXTRA, e.toString());
        }
        if (!result.equals("DOWNLOADED")) {
            // Runs for ERROR and CANCELLED alike, so a partial file never stays; delete() on a
            // missing file just returns false.
            file.delete();
        }
        send(broadcast, result);
    }

    // Copies the address to file, sending DOWNLOADING and PROGRESS; false once cancelled.
    private boolean download(Intent intent, File file, Intent broadcast) throws IOException {
        // A request cancelled while it waited in the queue never opens a connection.
        if (isCancelled(intent)) {
            return false;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA)).openConnection();
        try {
            String accept = intent.getStringExtra(ACCEPT_HEADER_EXTRA);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200, e.g. 404, becomes an ERROR with a message such as "HTTP
            // 404 Not Found".
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_EXTRA);
            // Parameters after ";" and letter case are ignored, so "Audio/MPEG; charset=x" is
            // compared as "audio/mpeg"; the list must hold lower-case types.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // DOWNLOADING is sent only after the status and type checks pass.
            send(broadcast, "DOWNLOADING");
            // 0 when the length is unknown.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS.
            long nextProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read() returns -1 at the end of the body; the try closes both streams on every
                // exit, including the cancel return.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // The check comes before each write, so a cancel stops the copy before the
                    // next chunk of up to 8192 bytes reaches the file.
                    if (isCancelled(intent)) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // E.g. chunks at uptime 1000, 1200 and 1600 ms send PROGRESS at 1000 and 1600
                    // only, because the first one sets the next time to 1500.
                    if (SystemClock.uptimeMillis() >= nextProgress) {
                        nextProgress = SystemClock.uptimeMillis() + PROGRESS_INTERVAL_MILLIS;
                        // The progress extras go on a copy, so the base broadcast reused for the
                        // final result never carries a byte count.
                        send(new Intent(broadcast).putExtra(PROGRESS_BYTES_EXTRA, done)
                                .putExtra(TOTAL_BYTES_EXTRA, total), "PROGRESS");
                    }
                }
            }
            // A connection closed early may read as a normal end.
            if (total > 0 && done < total) {
                // E.g. a 1000-byte body that stops at 600 bytes ends as ERROR and its file is
                // deleted; an unknown length (0) skips this check.
                throw new IOException("Transfer ended after " + done + " of " + total + " bytes");
            }
            return true;
        } finally {
            // Runs after the streams close, on success, cancel and error alike.
            connection.disconnect();
        }
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA));
        // Entries are never removed, so any later request for the address stamped no later than
        // the last cancel is skipped too.
        return cancelTime != null && cancelTime >= intent.getLongExtra(TIMESTAMP_EXTRA, 0);
    }

    // Sends a copy: the broadcast is delivered later, and the original is sent again with other actions.
    private void send(Intent broadcast, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(broadcast).setAction(BROADCAST_PREFIX + name));
    }
}
