/*
 * Opens the track-info dialog with only the audio item's title and description, and clears artist,
 * album, year and shoutcast.
 */
package com.mivorio.dev666623.app682680;

final class TrackInfoRunnable implements Runnable {
    final Radio191271 radio;
    final AudioItem    audioItem;

    TrackInfoRunnable(Radio191271 radio, AudioItem audioItem) {
        this.radio      = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.stopTrackInfoLoading();
        // The panel updates here, before the fields change and before showingTrackInfo is set; the
        // listener path updates it after both.
        radio.updateTrackInfoPanel();
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
