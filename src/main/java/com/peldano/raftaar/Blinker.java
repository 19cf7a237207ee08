/*
 * Repeats a task on the main looper: start posts the first tick at once, each tick runs the task
 * and reposts itself after 500 ms, and stop clears the flag and drops any pending tick.
 */
package com.peldano.raftaar;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every BLINK_INTERVAL_MILLISECS on the main thread between start and stop. The
 * screens use it to blink the current time while paused.
 */
public class Blinker {
    private static final long BLINK_INTERVAL_MILLISECS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                // Reposting from inside the tick keeps one tick pending at a time, so the task
                // runs about twice a second until stop.
                handler.postDelayed(this, BLINK_INTERVAL_MILLISECS);
            }
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /**
     * Starting a running blinker does nothing, so ticks are never doubled.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
