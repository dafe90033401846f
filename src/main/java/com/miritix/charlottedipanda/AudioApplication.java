/*
 * Application.onCreate runs before any activity or service of the app is created, so both static
 * fields are set before the screens and cache workers read them.
 */
package com.miritix.charlottedipanda;

import android.app.Application;

import java.io.File;

/**
 * Hands the application context to the helpers that are called without one: the connection
 * checks and the download cache's directory.
 */
public class AudioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.context = this;
        // The path is the audio_cache folder under the app's private files directory, stored as an
        // absolute path string.
        AudioCacheMap.cacheDirectory = new File(getFilesDir(), "audio_cache").getAbsolutePath();
    }
}
