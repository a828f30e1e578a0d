/*
 * Opens the track-info dialog using only the item's title and description. It dismisses dialog 3,
 * clears the pending task and item, blanks the artist, album, year and shoutcast fields, resets
 * the scroll position to 0 and shows dialog 2.
 */
package com.mivorio.dev666623.app682680;

final class Radio191244ShowInfoRunnable implements Runnable {
    final Radio191244 radio;
    final AudioItem item;

    Radio191244ShowInfoRunnable(Radio191244 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
