package com.mivorio.dev666623.app682680;

/**
 * Shows the dialog with only the item's title and description; all lookup fields are left blank.
 */
final class ShowTrackInfoRunnable
implements Runnable {

    ShowTrackInfoRunnable(Radio191284 radio, AudioItem trackInfoAudioItem) {
        this.radio = radio;
        this.item = trackInfoAudioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // Unlike TrackInfoLoadedCallback, this prepares the dialog before the fields are set.
        radio.prepareTrackInfoDialog();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio191284 radio;
    final AudioItem item;
}
