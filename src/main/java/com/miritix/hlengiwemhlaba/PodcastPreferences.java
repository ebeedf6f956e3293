package com.miritix.hlengiwemhlaba;

import android.content.Context;

/** The user's podcast and playback preferences. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The playback mode; the app offers streaming only. */
    static PlaybackMode getPlaybackMode(Context context) {
        // Always STREAM, whatever the context holds.
        return PlaybackMode.STREAM;
    }
}
