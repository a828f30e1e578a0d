package com.mivorio.dev666623.app682680;

/**
 * Shows the track-info dialog with only the item's title and description.
 */
final class Radio191260$17 implements Runnable {
    final Radio191260 radio;
    final AudioItem item;

    Radio191260$17(Radio191260 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
