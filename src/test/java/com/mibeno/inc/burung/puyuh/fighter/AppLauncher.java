package com.mibeno.inc.burung.puyuh.fighter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Starts the app in its host (outside the test run: mvn -B -q test -Dtest=AppLauncher): each
 * launcher activity of the manifest goes through create, start and resume, what the screen shows
 * is printed (its title, its list rows, * marking the current track, and the player controls), and
 * it is left (pause, stop) for the next one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // Only this app's launcher activities are wanted, so the query is limited to its own
        // package.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launch, 0)) {
            Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // The copy keeps the launcher action and category and names the class, so each screen
            // gets the intent a home screen would send.
            ActivityController<? extends Activity> controller = host.start(screen, new Intent(launch).setClassName(host.app, info.activityInfo.name));
            Activity activity = controller.get();
            System.out.println("== " + activity.getTitle() + " (" + screen.getSimpleName() + ")");
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // Only laid-out children are printed, not every adapter item; the tall h1000dp screen
            // lets more rows be laid out.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println((row.isActivated() ? " * " : "   ") + text(row, R.id.item_title) + " - " + text(row, R.id.item_description));
            }
            System.out.println("   [" + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total) + "] "
                    + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "Pause" : "Play")
                    + " | title: " + text(activity, R.id.track_title));
            // Each screen is paused and stopped before the next launcher activity starts.
            controller.pause().stop();
            host.run();
        }
    }

    /**
     * parent must be an Activity or a View, and the id must name a TextView; anything else throws
     * ClassCastException.
     */
    private static CharSequence text(Object parent, int id) {
        View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) v).getText();
    }
}
