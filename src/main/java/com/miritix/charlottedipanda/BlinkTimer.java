/*
 * Calls a task every half second on the main thread between start() and stop(), with the first
 * call one interval after start.
 */
package com.miritix.charlottedipanda;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a steady rate between start() and stop(). Starting a running
 * timer does nothing, so callers may start it on every paused broadcast.
 */
public class BlinkTimer {

    static final long BLINK_INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The check ends the chain if stop() has cleared the flag by the time a tick runs.
            if (running) {
                task.run();
                handler.postDelayed(this, BLINK_INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start, not at once.
            handler.postDelayed(tick, BLINK_INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
