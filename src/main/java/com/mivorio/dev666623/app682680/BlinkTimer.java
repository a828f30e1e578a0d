/*
 * Repeats a task on the main looper: start() schedules the first run one interval later, and each
 * run reposts itself until stop() removes the pending callback.
 */
package com.mivorio.dev666623.app682680;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start() and stop().
 */
class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    void start() {
        // Removing first keeps a second start() from running two chains at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
