package com.mibeno.inc.burung.puyuh.fighter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The rules under the screens' jobs: time text, the blinking, and up navigation. */
@RunWith(RobolectricTestRunner.class)
public class ScreenPiecesTest {

    @Test
    public void timesReadAsMinutesAndSecondsAndFromAnHourWithHours() {
        assertEquals("1:01", TimeFormat.format(61_000));
        assertEquals("59:59", TimeFormat.format(3_599_999));
        assertEquals("1:00:00", TimeFormat.format(3_600_000));
    }

    @Test
    public void theBlinkerRunsEveryHalfSecondUntilStopped() {
        AtomicInteger runs = new AtomicInteger();
        BlinkController blinker = new BlinkController(runs::incrementAndGet);
        blinker.start();
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, runs.get());

        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, runs.get());
    }

    /** A screen whose parents are the given class names. */
    public static class ChildScreen extends Audio221889 {
        static String[] parents;

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }
    }

    private AppHost host;
    private ActivityController<ChildScreen> controller;

    @After
    public void shutDown() {
        if (host != null) {
            host.shutDown(controller);
        }
    }

    private ChildScreen screenWithParents(String... parents) throws Exception {
        host = new AppHost();
        ChildScreen.parents = parents;
        controller = Robolectric.buildActivity(ChildScreen.class).setup();
        return controller.get();
    }

    @Test
    public void upLeadsToTheFirstParentThatTheAppDeclares() throws Exception {
        ChildScreen screen = screenWithParents("com.example.NoSuchScreen", Audio221889.class.getName());
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Audio221889.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void thereIsNoUpWithoutADeclaredParent() throws Exception {
        ChildScreen screen = screenWithParents("com.example.NoSuchScreen");
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
