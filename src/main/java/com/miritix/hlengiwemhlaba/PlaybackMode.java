package com.miritix.hlengiwemhlaba;

/** How the user prefers remote tracks to be played. */
enum PlaybackMode {
    /**
     * The only mode, so every preference lookup yields it.
     */
    STREAM
}
