package com.miritix.charlottedipanda;

import android.content.res.AssetFileDescriptor;

/**
 * SKELETON: signatures agreed for the whole tree; bodies to be written.
 */
public class AssetMetadataTask extends ItemInfoTask<AssetFileDescriptor> {

    public AssetMetadataTask(TrackCallback callback) { }

    @Override
    protected TrackResult doInBackground(AssetFileDescriptor... files) { throw new UnsupportedOperationException(); }
}
