/*
 * Supplies the app name for share texts: getShareAppNameRes gives the label's resource id, which
 * getAppName turns into text.
 */
package com.miritix.charlottedipanda;

import android.content.Context;

/**
 * The app name that share texts fall back to.
 */
public final class ResourceHelper {

    private ResourceHelper() {
    }

    /** The resource id of the app's name, from the application's label. */
    public static int getShareAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of that resource, or the package's label when the id is not a resource. */
    public static String getAppName(Context context, int resId) {
        // A label written as plain text has labelRes 0, so the package manager's loaded label is
        // used instead.
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
