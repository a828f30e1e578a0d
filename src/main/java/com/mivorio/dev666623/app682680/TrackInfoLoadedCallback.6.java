package com.mivorio.dev666623.app682680;

/**
 * Fills the track-info fields and shows dialog 2, after dialog 3 is dismissed.
 */
final class TrackInfoLoadedCallback
implements TrackInfoCallback {

    TrackInfoLoadedCallback(Radio191284 radio, AudioItem trackInfoAudioItem) {
        this.radio = radio;
        this.item = trackInfoAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        // Cleared first so no values from an earlier track remain.
        radio.clearTrackInfo();

        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // Views are refreshed before showingTrackInfo is set and the dialog is shown, so they
        // already hold the new values.
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

    final Radio191284 radio;
    final AudioItem item;
}
