/*
 * Handles the result of a track-info lookup: it copies the item's title and description, plus any
 * tag title, artist, album and year, into fields of radio, clears the pending task and item, then
 * removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev666623.app682680;

// Shows the track title and any metadata that was returned.


final class TrackInfoDialogCallback implements TrackInfoCallback {

    final Radio191267 radio;
    final AudioItem item;

    TrackInfoDialogCallback(final Radio191267 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            // A tag title goes two lines under the item's title.
            if (trackInfo.title != null && trackInfo.title.length() > 0) {
                String newLine = System.getProperty("line.separator");
                radio.trackInfoTitle = this.item.title + newLine + newLine + trackInfo.title;
            }
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            // Blank values replace the artist, album and year, so values from a previously shown
            // track don't carry over when no info came back.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        // The scroll position resets to the top for the new content.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackItem = null;
        // Show the track info dialog.
        radio.showDialog(2);
    }

}
