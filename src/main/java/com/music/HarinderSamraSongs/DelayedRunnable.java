package com.music.HarinderSamraSongs;

import android.os.Handler;

/**
 * Runs a task every delayMillis once runnable is posted to handler, until runnable is removed
 * from the handler.
 */
final class DelayedRunnable {
    final Handler handler = new Handler();

    final long delayMillis = 500;

    boolean running;

    final Runnable runnable;

    DelayedRunnable(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, delayMillis);
            }
        };
    }
}
