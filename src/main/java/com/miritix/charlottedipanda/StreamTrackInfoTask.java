package com.miritix.charlottedipanda;

/**
 * SKELETON: signatures agreed for the whole tree; bodies to be written.
 */
public class StreamTrackInfoTask extends ItemInfoTask<String> {

    public StreamTrackInfoTask(TrackCallback callback) { }

    @Override
    protected TrackResult doInBackground(String... uris) { throw new UnsupportedOperationException(); }
}
