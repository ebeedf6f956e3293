package com.miritix.hlengiwemhlaba;

import android.content.Context;

/**
 * Keeps whether the app is in the foreground, as AndromoApplication reports it from its started
 * activities.
 */
final class ForegroundTracker {
    /**
     * Volatile so a change made on one thread is seen at once by readers on any other.
     */
    static volatile boolean inForeground;

    private ForegroundTracker() {
    }

    static void onEnterForeground() {
        inForeground = true;
    }

    static void onEnterBackground(Context context) {
        inForeground = false;
    }
}
