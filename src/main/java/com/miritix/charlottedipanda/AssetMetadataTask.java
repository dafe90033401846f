/*
 * Runs the shared tag reader from ItemInfoTask on a worker thread, with the asset descriptor's
 * file, offset and length as its data source, so one asset inside the APK can be read. The single
 * callback receives whatever doInBackground produced.
 */
package com.miritix.charlottedipanda;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the artist, album and year of a bundled asset and hands them to the callback on the main
 * thread: null when the asset cannot be read; a cancelled task reports nothing. The descriptor is
 * closed when read.
 */
public class AssetMetadataTask extends ItemInfoTask<AssetFileDescriptor> {

    private final TrackCallback callback;

    public AssetMetadataTask(TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackResult doInBackground(AssetFileDescriptor... files) {
        // Try-with-resources closes the descriptor even when readTags throws; an IOException
        // thrown while closing also ends in null.
        try (AssetFileDescriptor file = files[0]) {
            return readTags(retriever -> retriever.setDataSource(file.getFileDescriptor(),
                    file.getStartOffset(), file.getLength()));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        callback.onTrackInfo(result);
    }
}
