/*
 * Lookups come in two kinds: resolveColor reads the context's own theme, while getThemeResId,
 * resolveTheme and the text-colour getters chain to read another theme, id first, then a Theme
 * built from it, then its colours. Each TypedArray is recycled in finally, so it is returned even
 * when getColor throws.
 */
package com.miritix.charlottedipanda;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the context's theme and from the theme that an attribute names, such as
 * toolbar_theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour the context's theme gives the attribute, or 0 when it gives none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The resource id of the theme or style the attribute refers to, or 0 when it is not set. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references, so an attribute pointing at a style yields that
        // style's id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A theme made from the style with the given id. */
    public static Resources.Theme resolveTheme(Context context, int resId) {
        // newTheme starts empty, so the result holds only what the style defines, inherited values
        // included.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(resId, true);
        return theme;
    }

    /** The theme's primary text colour, or 0 when it has none. */
    public static int getPrimaryTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or defaultColor when it has none. */
    public static int getSecondaryTextColor(Resources.Theme theme, int defaultColor) {
        return getColor(theme, android.R.attr.textColorSecondary, defaultColor);
    }

    /**
     * Shared by both text-colour getters; defaultColor comes back when the theme leaves the
     * attribute unset.
     */
    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
