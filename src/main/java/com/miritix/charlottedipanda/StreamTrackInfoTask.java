/*
 * Only the first address passed to execute is read: doInBackground hands readTags a step that
 * points the retriever at it, and onPostExecute passes readTags' result to the callback unchanged.
 */
package com.miritix.charlottedipanda;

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
        // Only the headers form reads a network address.
        return readTags(retriever -> retriever.setDataSource(uris[0], new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        callback.onTrackInfo(result);
    }
}
