package com.mivorio.dev666623.app682680;

/**
 * Fills the radio's info fields from the loaded track info, using empty strings when it is null,
 * then swaps dialog 3 for dialog 2.
 */
final class TrackInfoLoadedCallback implements com.mivorio.dev666623.app682680.TrackInfoCallback {
    TrackInfoLoadedCallback(Radio191248 Radio191248, AudioItem audioItem) {
        radio = Radio191248;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed first so the two dialogs are never shown together.
        radio.removeDialog(3);
        Radio191248.access$5200(radio);
        radio.infoItemName = item.name;
        if (trackInfo != null) {
            radio.infoTrackTitle = trackInfo.title;
            radio.infoTrackArtist = trackInfo.artist;
            radio.infoTrackAlbum = trackInfo.album;
        } else {
            radio.infoTrackTitle = "";
            radio.infoTrackArtist = "";
            radio.infoTrackAlbum = "";
        }
        radio.infoTrackDetails = "";
        radio.infoItemDescription = item.description;
        Radio191248.access$5000(radio);
        // The flag is set before dialog 2 is shown, so the dialog is built with it already true.
        radio.trackInfoRequested = true;
        Radio191248.access$5400(radio);
        radio.showDialog(2);
    }

    final Radio191248 radio;
    final AudioItem item;
}
