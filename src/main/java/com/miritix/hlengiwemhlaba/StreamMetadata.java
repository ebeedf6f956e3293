package com.miritix.hlengiwemhlaba;

/**
 * The status of a live stream as its server's status page gives it. empty() is the one shared
 * instance that the screens compare by reference to mean "no metadata".
 */
final class StreamMetadata {
    /**
     * Screens test for this instance by reference, so a new instance with the same empty name and
     * zero values does not count as "no metadata".
     */
    private static final StreamMetadata EMPTY = new StreamMetadata("", 0, 0, 0, 0, 0, 0);

    private final String name;
    /** Non-zero when the stream's source is connected. */
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbit/s. */
    final int bitrate;

    /**
     * Values are stored exactly as given; no range or null check is done here.
     */
    StreamMetadata(final String name, final int online, final int currentListeners, final int uniqueListeners,
            final int peakListeners, final int maxListeners, final int bitrate) {
        this.name = name;
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    static StreamMetadata empty() {
        return EMPTY;
    }

    /** The name the server gives the stream (the last field of its status line); never null. */
    String getName() {
        return name;
    }
}
