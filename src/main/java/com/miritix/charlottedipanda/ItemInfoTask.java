/*
 * Base for background track-info lookups that a screen can cancel. readTags is the shared helper:
 * it reads artist, album and year through a MediaMetadataRetriever that a caller-supplied source
 * opens.
 */
package com.miritix.charlottedipanda;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup that a screen keeps and may cancel. Results reach the listener from
 * onPostExecute, so a cancelled lookup reports nothing.
 */
public abstract class ItemInfoTask<P> extends AsyncTask<P, Void, TrackResult> {

    /** Gives the retriever the file to read. */
    interface Source {
        void open(MediaMetadataRetriever retriever) throws IOException;
    }

    /** The artist, album and year of the source's file, or null when it cannot be read. */
    static TrackResult readTags(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                source.open(retriever);
                TrackResult result = new TrackResult();
                result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                result.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                return result;
            } finally {
                // The retriever is released on success and on failure alike, before the result is
                // returned.
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, whether in opening or in extracting, gives null; a readable file
            // without tags gives a result whose fields are null instead.
            return null;
        }
    }
}
