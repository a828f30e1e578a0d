/*
 * Shows dialog 2 for an AudioItem with only its title and description, and clears artist, album,
 * year and the shoutcast line to empty strings. The resulting fields match what
 * Radio191284TrackInfoLoadedCallback sets when given a null result.
 */
package com.mivorio.dev666623.app682680;

final class Radio191284ShowTrackInfoRunnable
implements Runnable {

    Radio191284ShowTrackInfoRunnable(Radio191284 radio, AudioItem trackInfoAudioItem) {
        this.radio = radio;
        this.item = trackInfoAudioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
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

    final Radio191284 radio;
    final AudioItem item;
}
