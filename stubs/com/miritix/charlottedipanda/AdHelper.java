/*
 * Lets the screens' banner calls run without showing any ad; a null layout is ignored.
 */
package com.miritix.charlottedipanda;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which this program does not include. It shows no ad: it only lets
 * the screens' banner calls run. The banner space stays empty and hidden.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Would load a banner into the layout; the stand-in hides the empty space. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(android.view.View.GONE);
        }
    }

    /** Would resume the ad service after a restart; the stand-in has nothing to resume. */
    public static void resume() {
    }
}
