/*
 * Two Robolectric checks of app code built on library classes. A DetachingRecyclerView is added to
 * and removed from a live window to see that it lets go of its adapter. The Glide instance for the
 * application is checked for the decode format the app configures, which is read through
 * reflection.
 */
package com.mibeno.inc.burung.puyuh.fighter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryGlueTest {

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenTakenOffTheWindow() {
        // setup() runs the activity up to resumed, so views added to its content are attached to a
        // window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        // A one-item adapter with empty binding, enough for the list to hold it.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        };
        list.setAdapter(adapter);
        root.addView(list);
        assertSame(adapter, list.getAdapter());

        // Removing the list from its parent detaches it from the window, and that detach clears
        // the adapter.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideStartedInTheAppUsesTheConfiguredDecodeFormat() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The decode format is read through a reflected method with access forced open.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }
}
