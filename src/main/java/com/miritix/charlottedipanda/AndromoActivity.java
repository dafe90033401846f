/*
 * Gives every player screen a shared lifecycle for its toolbar, Up navigation and banner timing,
 * while each subclass supplies its layout, parent list and settings through the abstract hooks.
 * onCreate builds the layout and sets up the toolbar. onPostCreate passes the toolbar colour to
 * the screen, and onPostResume schedules onDelayedAdLoad. getParentIntent is the one place that
 * turns the parent list into a target, used both by ParentChecker and by the Up handler. The order
 * is fixed: setContentView must have placed R.id.toolbar before onCreate looks it up, and the
 * colour is read only after the subclass's own onCreate has run.
 */
package com.miritix.charlottedipanda;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens. It shows the screen's layout with its toolbar as the action bar,
 * offers Up when the parent list names a screen, hands the toolbar's colour to the screen and
 * tells it when to load its banner. The analytics hooks are only read by the screens.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether an activity has a parent screen for Up to open. */
    public static class ParentChecker {
        /**
         * True when the activity's parent list names a screen of this app. The style names the look
         * of the Up control; the screens all ask for "material", the toolbar's arrow.
         */
        public boolean isReachable(Activity activity, String style) {
            // Reachability depends only on the shape of the parent list, so a screen that is not
            // an AndromoActivity never counts as reachable.
            return activity instanceof AndromoActivity && ((AndromoActivity) activity).getParentIntent() != null;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor);

    /** Shows the layout and, when enabled, makes its toolbar the action bar with Up if reachable. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must exist before the toolbar lookup below, since findViewById returns
        // nothing until setContentView has run.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
            // Up shows only when the subclass reports its parent reachable; the handler below
            // still checks getParentIntent itself when Up is pressed.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Hands the toolbar's background colour to the screen once its own onCreate has run. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            Drawable background = findViewById(R.id.toolbar).getBackground();
            // Only a plain colour background yields a colour; any other drawable, or none, gives
            // -1, the same marker used for the text colour.
            int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            // -1 as the text colour leaves the screen on its toolbar theme's colours.
            onToolbarSwatchReady(color, -1);
        }
    }

    /** Fires onDelayedAdLoad once the resumed screen's window is showing. */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The post queues the call as a later main-thread message, so it runs after the resume
        // work has finished, and it runs again on every resume.
        getWindow().getDecorView().post(this::onDelayedAdLoad);
    }

    /** Called once the screen is showing; the screens load their banner here. */
    public void onDelayedAdLoad() { }

    /** Up opens the parent screen in place of this one; other items are left to the screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = getParentIntent();
            if (parent != null) {
                // CLEAR_TOP reuses an existing parent instance in the task and closes the screens
                // above it; finish also closes this one when no such instance exists.
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first screen the parent list names, or null when it names none of this app's screens. */
    private Intent getParentIntent() {
        // Only the first name is tried. For example, {"Main", "Other"} resolves "Main" or returns
        // null, and never falls back to "Other"; an empty array gives null.
        String[] names = getParentClassNamesArray();
        if (names.length > 0) {
            Intent intent = new Intent().setClassName(this, names[0]);
            // resolveActivity returns null when no activity of that class is declared, so a name
            // that is not a screen of this app gives no Up target.
            if (getPackageManager().resolveActivity(intent, 0) != null)
                return intent;
        }
        return null;
    }

    /** Shows the title on the toolbar, or as the window title without one. */
    protected void setToolbarTitle(int resId) {
        // The support action bar is null when the toolbar is disabled, because setSupportActionBar
        // was never called.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(resId);
        else
            setTitle(resId);
    }

    /**
     * Finishes the options menu the screen has inflated; the base adds no items of its own, so
     * the screens pass false for inflate. Returns what the Activity's own onCreateOptionsMenu does.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflate) {
        return super.onCreateOptionsMenu(menu);
    }
}
