package com.mivorio.dev666623.app682680;

/**
 * Shows the item's own title and description without any looked-up metadata. Unlike
 * TrackInfoDialogCallback, it prepares the dialog before filling the fields.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Radio191267 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(final Radio191267 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed first so that only dialog 2 remains.
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoText();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
