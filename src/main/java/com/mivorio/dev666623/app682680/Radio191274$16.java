/*
 * Fills Radio191274's track-info fields when info arrives for an item, removes dialog 3 and then
 * shows dialog 2.
 */
package com.mivorio.dev666623.app682680;

final class Radio191274$16 implements TrackInfoCallback {
    final Radio191274 radio;
    final AudioItem item;

    Radio191274$16(Radio191274 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo radioInfo) {
        radio.removeDialog(3);
        radio.ensureTrackInfoSize();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank and only
        // the item's own title and description filled in.
        if (radioInfo != null) {
            radio.trackInfoArtist = radioInfo.artist;
            radio.trackInfoAlbum = radioInfo.album;
            radio.trackInfoYear = radioInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;
        radio.getShowTrackInfoItems();
        radio.showingTrackInfo = true;
        radio.showCancelAutoPlayDialog();
        radio.showDialog(2);
    }
}
