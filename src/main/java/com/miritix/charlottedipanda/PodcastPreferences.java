/*
 * Tells every screen which player to use; the answer is fixed, and the context is not read.
 */
package com.miritix.charlottedipanda;

import android.content.Context;

/**
 * Player settings shared by the screens.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player the screens use; STREAM is the only one this app has. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
