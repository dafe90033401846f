package com.miritix.charlottedipanda;

import android.os.AsyncTask;

/**
 * A track-info lookup that a screen keeps and may cancel. Results reach the listener from
 * onPostExecute, so a cancelled lookup reports nothing.
 */
public abstract class ItemInfoTask<P> extends AsyncTask<P, Void, TrackResult> {
}
