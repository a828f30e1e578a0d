/*
 * Fills the owner's info dialog fields when a tag lookup for an item ends, then opens dialog 2. A
 * null result leaves artist, album and year empty rather than taking the item's own values.
 */
package com.mivorio.dev666623.app682680;

final class Radio191248TrackInfoLoadedCallback implements com.mivorio.dev666623.app682680.TrackInfoCallback {
    Radio191248TrackInfoLoadedCallback(Radio191248 Radio191248, AudioItem audioItem) {
        radio = Radio191248;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            // A tag title goes below the item title, after a blank line.
            if (trackInfo.title != null && trackInfo.title.length() > 0) {
                String eol = System.getProperty("line.separator");
                // Example: item title "Show 5" with tag title "Intro" gives "Show 5", an empty
                // line, then "Intro". A null or empty tag title keeps just the item title.
                radio.trackInfoTitle = item.title + eol + eol + trackInfo.title;
            }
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
        // The pending item is cleared only after every field is set, just before dialog 2 opens.
        radio.pendingTrackItem = null;
        radio.showDialog(2);
    }

    final Radio191248 radio;
    final AudioItem item;
}
