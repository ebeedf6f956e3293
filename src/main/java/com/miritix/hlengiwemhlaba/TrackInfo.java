package com.miritix.hlengiwemhlaba;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track: artist, album and year. A tag the file does not hold is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    TrackInfo(final MediaMetadataRetriever retriever) {
        // Values are kept as the retriever returns them. The year stays a string and is not
        // parsed, so whatever form the file holds passes through.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
