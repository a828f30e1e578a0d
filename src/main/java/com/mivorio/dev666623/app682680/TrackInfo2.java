package com.mivorio.dev666623.app682680;

/**
 * A live stream's SHOUTcast status, as the server's 7.html page gives it.
 */
final class TrackInfo2 {
    /**
     * All zeros and an empty title, so a failed lookup looks like an offline stream.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero when the stream is online. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    /**
     * The last of the seven values, trimmed; it may hold commas.
     */
    private final String songTitle;

    /**
     * Arguments follow the page's value order; StreamInfoTask.parse passes them by position.
     */
    TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The result of a failed lookup, shared: callers compare with it by identity. */
    static TrackInfo2 empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
