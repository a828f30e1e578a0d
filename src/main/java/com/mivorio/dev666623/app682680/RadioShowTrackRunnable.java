/*
 * Closes the progress dialog (id 3) and opens the track info dialog (id 2) for an item, using only
 * its title and description. It blanks the artist, album, year and shoutcast fields, resets the
 * scroll position to 0, and clears the lookup task and the pending item.
 */
package com.mivorio.dev666623.app682680;

final class RadioShowTrackRunnable implements Runnable {
    final Radio191281 radio;
    final AudioItem item;

    RadioShowTrackRunnable (Radio191281 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void run() {
        // 3: track info progress dialog
        radio.removeDialog (
            3);
        radio.trackInfoTask = null;

        radio.pendingTrackItem = null;

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;

        // 2: track info dialog
        radio.showDialog (
            2);
    }
}
