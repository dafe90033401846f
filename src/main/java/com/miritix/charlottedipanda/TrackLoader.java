package com.miritix.charlottedipanda;

/**
 * SKELETON: signatures agreed for the whole tree; bodies to be written.
 */
public class TrackLoader extends ItemInfoTask<String> {

    public interface Listener {
        void onTrackLoaded(TrackResult result);

        void onLoadError(String text, int code);
    }

    public TrackLoader(Listener listener) { }

    @Override
    protected TrackResult doInBackground(String... uris) { throw new UnsupportedOperationException(); }
}
