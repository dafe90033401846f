/*
 * Answers connection questions from the active network that ConnectivityManager reports, reached
 * through a static context. The context stays null until set, and until then every question
 * answers false.
 */
package com.miritix.charlottedipanda;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connection state, read from ConnectivityManager through the context the
 * application hands over when it starts.
 */
public final class NetworkChecker {

    static Context context;

    private NetworkChecker() {
    }

    private static NetworkInfo getActiveNetworkInfo() {
        // The field is read once into a local, so a change to it cannot null the context between
        // the check and its use.
        Context c = context;
        if (c == null) {
            return null;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }

    /** True when a network connection exists. */
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when the device is connected over Wi-Fi. */
    public static boolean isWifi() {
        NetworkInfo info = getActiveNetworkInfo();
        // A connection over mobile data gives false here but true from isConnected.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
