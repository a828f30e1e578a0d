/*
 * Closes dialog 3, fills the radio's track-info fields from an AudioItem plus any tags found, and
 * shows dialog 2; a null result leaves artist, album and year empty.
 */
package com.mivorio.dev666623.app682680;

final class Radio191290TrackInfoCallback implements TrackInfoCallback {

    final Radio191290 radio;

    final AudioItem item;

    Radio191290TrackInfoCallback(final Radio191290 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;

        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            // The file's title tag goes below the item's title, separated by a blank line.
            if (trackInfo.title != null && trackInfo.title.length() > 0) {
                String lineSep = System.getProperty("line.separator");
                // With a "\n" separator, item title "Jazz FM" and tag title "Blue" give "Jazz
                // FM\n\nBlue"; an empty or null tag title keeps just "Jazz FM".
                radio.trackInfoTitle = item.title + lineSep + lineSep + trackInfo.title;
            }
            // Tags are copied as given, so a tag the file lacks stays null here rather than empty.
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        radio.pendingTrack = null;
        radio.showDialog(2);
    }
}
