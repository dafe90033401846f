package com.miritix.charlottedipanda;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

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
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor file = files[0]) {
            try {
                retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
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
