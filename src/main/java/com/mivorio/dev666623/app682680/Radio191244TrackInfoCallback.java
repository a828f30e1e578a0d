/*
 * Fills the activity's track-info fields from a TrackInfo result for one item, then opens dialog 2
 * after dismissing dialog 3 and clearing the pending task and item. A null result leaves artist,
 * album and year empty, while the description always comes from the item and the shoutcast field
 * is always blanked.
 */
package com.mivorio.dev666623.app682680;

final class Radio191244TrackInfoCallback implements TrackInfoCallback {
    
    final Radio191244 radio;
    final AudioItem item;

    Radio191244TrackInfoCallback(Radio191244 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.trackInfoTitle = item.title;

        if (trackInfo != null) {
            // A tag title goes two lines under the item's title.
            if (trackInfo.title != null && trackInfo.title.length() > 0) {
                String separator = System.getProperty("line.separator");
                radio.trackInfoTitle = item.title + separator + separator + trackInfo.title;
            }
            // These are copied as they are, so they can be null even when trackInfo itself is not
            // null.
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
        radio.pendingItem = null;
        radio.showDialog(2);
    }
}
