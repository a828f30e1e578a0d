/*
 * Closes dialog 3 and clears trackInfoTask and pendingTrackItem. It loads the item's title and
 * description into the dialog fields, empties artist, album, year and shoutcast, then opens dialog
 * 2.
 */
package com.mivorio.dev666623.app682680;

/**
 * Shows the item's own title and description without any looked-up metadata.
 */
final class Radio191267ShowTrackInfoRunnable implements Runnable {

    final Radio191267 radio;
    final AudioItem item;

    Radio191267ShowTrackInfoRunnable(final Radio191267 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), so it is already true when the dialog is
        // requested.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
