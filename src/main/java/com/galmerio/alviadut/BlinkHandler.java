/*
 * Posts a runnable that reschedules itself on the main thread's Handler, so the task runs on the
 * main thread at once and then every INTERVAL_MILLIS.
 */
package com.galmerio.alviadut;

import android.os.Handler;
import android.os.Looper;

// Runs a task every half second until stopped: the blinking time while paused.
final class BlinkHandler {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable repeater = new Runnable() {
        @Override
        public final void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkHandler(Runnable task) {
        this.task = task;
    }

    void start() {
        // Removing pending posts first stops a second start from running two chains at double the
        // rate.
        stop();
        handler.post(repeater);
    }

    void stop() {
        handler.removeCallbacks(repeater);
    }
}
