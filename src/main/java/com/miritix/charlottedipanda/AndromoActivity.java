package com.miritix.charlottedipanda;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * SKELETON: signatures agreed for the whole tree; bodies to be written.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) { throw new UnsupportedOperationException(); }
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }

    public void onDelayedAdLoad() { }

    protected void setToolbarTitle(int resId) { }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflate) { return true; }
}
