package com.miritix.hlengiwemhlaba;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable on the UI thread every half second between start() and stop(). */
final class Blinker {
    private static final long PERIOD_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    Blinker(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Reposts itself, so it runs until stop() removes it.
                handler.postDelayed(this, PERIOD_MS);
            }
        };
    }

    void start() {
        // Removing first keeps a second start() from running two chains; the first tick comes
        // after 500 ms, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
