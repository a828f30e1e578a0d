package com.mivorio.dev666623.app682680;

/**
 * Shows dialog 2 with only the item's name and description, clearing all track fields, without
 * loading any track info.
 */
final class Radio191248ShowTrackInfoRunnable implements Runnable {
    Radio191248ShowTrackInfoRunnable(Radio191248 Radio191248, AudioItem audioItem) {
        radio = Radio191248;
        item = audioItem;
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
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio191248 radio;
    final AudioItem item;
}
