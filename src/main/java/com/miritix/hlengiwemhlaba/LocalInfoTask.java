package com.miritix.hlengiwemhlaba;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a local file, given by its path, and hands them to the listener on the main
 * thread (null when they cannot be read). A cancelled task calls nothing.
 */
final class LocalInfoTask extends InfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    LocalInfoTask(final TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final String... paths) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first path is read; a call with none fails here and gives null like any
            // unreadable file.
            retriever.setDataSource(paths[0]);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The retriever is released whether or not the tags were read.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
