package com.mibeno.inc.burung.puyuh.fighter;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. Its onCreate lays the screen out through the setContentView() hook
 * and sets up the toolbar (the theme's action bar), with an up arrow when a parent screen is
 * reachable. Once the screen is created it reports the toolbar colours (-1: no swatch colour,
 * the theme's are used), and a moment later it asks for the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * 1000 ms, counted from onPostCreate.
     */
    private static final long AD_DELAY_MS = 1000;

    /**
     * Created on the thread that builds the screen, so the delayed ad load runs on the main
     * thread.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before getSupportActionBar, so whatever the layout sets up is in place when the
        // toolbar is read.
        setContentView();
        // A theme without an action bar gives null here, and the toolbar steps are skipped.
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
        // Posted rather than called, so the ad load waits a second after creation; onDestroy takes
        // it back.
        handler.postDelayed(delayedAdLoad, AD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        // A screen closed within the second never runs the ad load.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Called with the toolbar's colours once they are known; -1 stands for no colour. */
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
    }

    public void onDelayedAdLoad() {
    }

    /** Ends the screens' onCreateOptionsMenu: the screen has added its items, the menu shows. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        // Returns true whatever the super call gives, so the menu is always shown.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow looks for a parent; other items, and an up arrow with no declared
        // parent, go to the default handling.
        ComponentName parent = item.getItemId() == android.R.id.home ? ParentChecker.findParent(this) : null;
        if (parent != null) {
            // CLEAR_TOP closes the screens above the parent if it is already in the task, and
            // finish() ends this one too.
            startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether up navigation leads somewhere: to a parent screen that this app declares. */
    public static class ParentChecker {
        /**
         * True when at least one of the activity's parent names is a declared screen of this app.
         */
        public boolean isReachable(AndromoActivity activity, String themeFamily) {
            return findParent(activity) != null;
        }

        static ComponentName findParent(AndromoActivity activity) {
            // Names are tried in order and the first declared one wins; an empty array gives null.
            for (String name : activity.getParentClassNamesArray()) {
                ComponentName parent = new ComponentName(activity, name);
                try {
                    // Used only for its NameNotFoundException, thrown when the component is not
                    // declared.
                    activity.getPackageManager().getActivityInfo(parent, 0);
                    return parent;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app; try the next name
                }
            }
            return null;
        }
    }
}
