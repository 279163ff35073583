package com.mibeno.inc.burung.puyuh.fighter;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start() until stop(); the screens blink
 * the current time with it while playback is paused.
 */
public class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The tick posts itself again after each run, so the task repeats every 500 ms until
            // stop() removes it.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Removing any pending tick first means a repeated start() restarts the wait rather than
        // running two chains of ticks.
        handler.removeCallbacks(tick);
        // The first run comes half a second after start(), not at once.
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
