package com.mivorio.dev666623.app682680;

/**
 * Shows dialog 2 with only the item's name and description, clearing all track fields, without
 * loading any track info.
 */
final class ShowTrackInfoRunnable implements Runnable {
    ShowTrackInfoRunnable(Radio191248 Radio191248, AudioItem audioItem) {
        radio = Radio191248;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio191248.access$5200(radio);
        Radio191248.access$5400(radio);
        radio.infoItemName = item.name;
        radio.infoTrackTitle = "";
        radio.infoTrackArtist = "";
        radio.infoTrackAlbum = "";
        radio.infoTrackDetails = "";
        radio.infoItemDescription = item.description;
        Radio191248.access$5000(radio);
        radio.trackInfoRequested = true;
        radio.showDialog(2);
    }

    final Radio191248 radio;
    final AudioItem item;
}
