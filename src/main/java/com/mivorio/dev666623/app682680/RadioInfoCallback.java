package com.mivorio.dev666623.app682680;

final class RadioInfoCallback implements TrackInfoCallback {
    final Radio191281 radio;
    final AudioItem item;

    RadioInfoCallback (Radio191281 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // 3: track info progress dialog
        radio.removeDialog (
            3);
        // The finished lookup task is cleared before the fields are set.
        radio.trackInfoTask = null;

        radio.trackInfoTitle = item.title;

        // With no track info, artist, album and year are shown as empty text, while the title and
        // description still come from the item.
        if (trackInfo != null) {
            // A tag title goes two lines under the item's title.
            if (trackInfo.title != null && trackInfo.title.length() > 0) {
                String newline = System.getProperty("line.separator");
                radio.trackInfoTitle = item.title + newline + newline + trackInfo.title;
            }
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

        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;

        radio.pendingTrackItem = null;

        // 2: track info dialog
        radio.showDialog (
            2);
    }
}
