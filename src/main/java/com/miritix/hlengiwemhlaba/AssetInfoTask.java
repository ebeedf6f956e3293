package com.miritix.hlengiwemhlaba;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its AssetFileDescriptor, which it closes, and hands them to
 * the listener on the main thread (null when they cannot be read). A cancelled task calls nothing.
 */
final class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetInfoTask(final TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read.
        final AssetFileDescriptor descriptor = descriptors[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs after success and after a caught failure alike, so the descriptor is closed
            // here in both cases.
            try {
                retriever.release();
                descriptor.close();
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
