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

    private static NetworkInfo getActiveNetwork() {
        Context c = context;
        if (c == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /** True when a network connection exists. */
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    /** True when the device is connected over Wi-Fi. */
    public static boolean isWifi() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
