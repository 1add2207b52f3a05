package com.obvador.pikatanruakruak.ampuhmp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start until stop.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLISECS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLISECS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Starts the runs; a timer already running keeps its pace.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLISECS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
