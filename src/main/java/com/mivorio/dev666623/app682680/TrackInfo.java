package com.mivorio.dev666623.app682680;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a bundled or remote audio file; a tag the file lacks is null.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    /**
     * Any field may be null; callers test the title for both null and empty.
     */
    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The tags of the retriever's data source. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a tag the file lacks; nothing is trimmed or defaulted.
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
