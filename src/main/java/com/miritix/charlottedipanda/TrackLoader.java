/*
 * doInBackground fetches the status page on a worker thread, cuts out the body, splits it into
 * seven fields and parses them into a TrackResult. fail records a code in errorCode and returns
 * the empty result; onPostExecute, which runs after doInBackground, uses errorCode and uri to
 * decide whether onLoadError is called first. Each instance serves a single lookup, since those
 * fields are never reset.
 */
package com.miritix.charlottedipanda;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's Shoutcast status page, /7.html at the root of the stream's address, whose
 * body lists current listeners, status, peak, max, unique listeners, bitrate and song title,
 * separated by commas. Both listener calls run on the main thread; a cancelled lookup reports
 * nothing. A failed lookup reports the stream's address and a code to onLoadError, then
 * TrackResult.empty() to onTrackLoaded.
 */
public class TrackLoader extends ItemInfoTask<String> {

    public interface Listener {
        void onTrackLoaded(TrackResult result);

        void onLoadError(String streamUri, int code);
    }

    // The page's body holds no list of seven fields.
    static final int ERROR_NO_LIST = -1;
    // The server could not be read or answered with an HTTP error.
    private static final int ERROR_CONNECTION = -2;
    // The list's counts are not numbers.
    static final int ERROR_BAD_LIST = -3;

    // Shoutcast servers answer clients that do not look like a browser with the stream itself.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";

    private static final Pattern BODY =
            Pattern.compile("<body[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener listener;
    private String uri;
    /**
     * 0 means success; any negative code names the step that failed.
     */
    private int errorCode;

    public TrackLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            URL stream = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                // The whole page is buffered before decoding, so a multibyte character split
                // across reads is not broken.
                page = bytes.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // HttpURLConnection throws for an HTTP error status too.
            return fail(ERROR_CONNECTION);
        }
        // The greedy group runs to the last closing body tag, and DOTALL lets it cross line
        // breaks.
        Matcher body = BODY.matcher(page);
        // The song title is last and may itself contain commas.
        String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
        // A body like 5,1,10,100,4,128,Artist, Song splits into seven fields, the last being
        // Artist, Song; fewer than six commas, or no body at all, fails here.
        if (fields.length < 7) {
            return fail(ERROR_NO_LIST);
        }
        TrackResult result = new TrackResult();
        try {
            // trim allows spaces around each number, as in 5, 1, 10.
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return fail(ERROR_BAD_LIST);
        }
        // The title is not parsed, so any text, even an empty one, is accepted.
        result.songTitle = fields[6].trim();
        return result;
    }

    private TrackResult fail(int code) {
        errorCode = code;
        return TrackResult.empty();
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        // The error goes first, and onTrackLoaded still follows with the empty result, so the
        // screen always gets one result.
        if (errorCode != 0) {
            listener.onLoadError(uri, errorCode);
        }
        listener.onTrackLoaded(result);
    }
}
