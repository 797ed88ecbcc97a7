package com.tapfortap;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task once, some time from now, on the main thread. A new try replaces the pending one.
 */
class RolloverTimerTask {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    RolloverTimerTask(Runnable task) {
        this.task = task;
    }

    void tryIn(long milliseconds) {
        handler.removeCallbacks(task);
        handler.postDelayed(task, milliseconds);
    }

    void stopTimerTask() {
        handler.removeCallbacks(task);
    }
}
