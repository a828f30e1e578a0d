/*
 * Opens the track-info view for one audio item without a lookup: run() clears any pending task and
 * track, takes the title and description from the item, blanks the other fields, resets the scroll
 * position, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev666623.app682680;

final class PlaybackStartRunnable implements Runnable {

    final Radio191290 radio;

    final AudioItem item;

    PlaybackStartRunnable(final Radio191290 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrack = null;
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
