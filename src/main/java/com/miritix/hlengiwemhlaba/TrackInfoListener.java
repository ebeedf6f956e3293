package com.miritix.hlengiwemhlaba;

/**
 * Receives the tags read by AssetInfoTask or LocalInfoTask, on the main thread. The TrackInfo is
 * null when the tags could not be read.
 */
interface TrackInfoListener {
    /**
     * Implementations must accept null: unreadable tags are reported as null rather than as an
     * error.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
