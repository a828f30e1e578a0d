/*
 * Fills the radio's track-info fields from a TrackInfo callback, refreshes the views, then closes
 * dialog 3 and opens dialog 2.
 */
package com.mivorio.dev666623.app682680;

final class Radio191271TrackInfoListener implements TrackInfoCallback {
    final Radio191271 radio;
    final AudioItem    audioItem;

    Radio191271TrackInfoListener(Radio191271 radio, AudioItem audioItem) {
        this.radio      = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.stopTrackInfoLoading();
        radio.trackInfoTitle = audioItem.title;
        // A null result still opens the panel with empty artist, album and year; title and
        // description always come from the audio item.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoPanel();
        radio.showDialog(2);
    }
}
