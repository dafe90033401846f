/*
 * Called by StreamTrackInfoTask from onPostExecute with whatever readTags returned.
 */
package com.miritix.charlottedipanda;

/**
 * Receives the result of a track-info lookup on the main thread. The result may be null when
 * nothing could be read.
 */
public interface TrackCallback {
    void onTrackInfo(TrackResult result);
}
