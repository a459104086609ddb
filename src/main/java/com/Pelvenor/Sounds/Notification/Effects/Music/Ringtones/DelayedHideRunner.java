/*
 * Repeats a task on the main thread: posting runnable starts a chain in which each run performs
 * the task and schedules the next one intervalMillis later. The chain lives only while running is
 * true, and stop() both clears the flag and drops the waiting post.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every intervalMillis while running is set. The caller starts it by posting
 * runnable on handler and setting running; stop() ends the repetition.
 */
public class DelayedHideRunner {
    /**
     * Checked at each run; it must be true before runnable is posted, or the first run does
     * nothing and the chain never starts.
     */
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Delay in milliseconds between runs; with 500 the task runs about twice a second after its
     * first run.
     */
    long intervalMillis = 500;

    /**
     * Runs the task, then posts itself again for as long as running stays set.
     */
    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, intervalMillis);
            }
        }
    };

    private final Runnable task;

    public DelayedHideRunner(Runnable task) {
        this.task = task;
    }

    public void stop() {
        running = false;
        // Clearing running alone would still let the already scheduled run fire once and exit;
        // removing it ends the chain at once.
        handler.removeCallbacks(runnable);
    }
}
