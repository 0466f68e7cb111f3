/*
 * Calls the runnable at once on start() and then every 500 ms on the main thread, rescheduling
 * itself after each run until stop() removes the pending tick.
 */
package com.zalnovik.rachid.androapp2020;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread at a steady beat from start() until stop().
 */
class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    BlinkTimer(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        // The flag keeps a second start() from beginning a second, parallel chain of ticks.
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
