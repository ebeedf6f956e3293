package com.miritix.hlengiwemhlaba;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist: its file or URL (uri), title and description from a screen's arrays and
 * its media type from the track-types array. Parcelable only (not Serializable), so that
 * Intent.putExtra(String, item) has one overload to pick.
 */
public class AudioItem implements Parcelable {
    /** The kinds of track: the values of the screens' _track_types arrays. */
    public enum MediaType {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on the device. */
        LOCAL,
        /** A file on a server, which can be downloaded. */
        REMOTE,
        /** A live stream from a server. */
        STREAM;

        public boolean isLive() {
            return this == STREAM;
        }
    }

    /**
     * Shared by empty(); its null uri makes isSameAs false against every item, itself included.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public MediaType mediaType;

    /**
     * artist, album and year start null and are set after construction.
     */
    public AudioItem(String uri, String title, String description, MediaType mediaType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.mediaType = mediaType;
    }

    /** The one "no item", which is the same track as nothing. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return mediaType == MediaType.ASSET;
    }

    /** Its URI is a server's, so it goes into the share text. */
    public boolean isShareable() {
        return mediaType == MediaType.REMOTE || mediaType == MediaType.STREAM;
    }

    /** A remote file, which the cache can download. */
    public boolean isDownloadable() {
        return mediaType == MediaType.REMOTE;
    }

    /** The same track, by URI; false for null and for an item without a URI such as empty(). */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /**
     * False when item is null; two items without a URI are never the same track.
     */
    public static boolean isSameTrack(AudioItem item, AudioItem other) {
        return item != null && item.isSameAs(other);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // CREATOR reads the fields back in exactly this order, so any change here needs the same
        // change there.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // Written by name and read back with valueOf, so renaming a MediaType constant breaks
        // reading; null stays null.
        out.writeString(mediaType != null ? mediaType.name() : null);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            final String uri = in.readString();
            final String title = in.readString();
            final String description = in.readString();
            final String type = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a MediaType constant.
            final AudioItem item = new AudioItem(uri, title, description, type != null ? MediaType.valueOf(type) : null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
