package com.miritix.charlottedipanda;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year of a remote file by its address and hands them to the callback
 * on the main thread: null when the file cannot be read; a cancelled task reports nothing.
 */
public class StreamTrackInfoTask extends ItemInfoTask<String> {

    private final TrackCallback callback;

    public StreamTrackInfoTask(TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackResult doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                // Only the headers form reads a network address.
                retriever.setDataSource(uris[0], new HashMap<String, String>());
                TrackResult result = new TrackResult();
                result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                result.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                return result;
            } finally {
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        callback.onTrackInfo(result);
    }
}
