package com.mivorio.dev666623.app682680;

/**
 * Fills the track-info fields and shows dialog 2, after dialog 3 is dismissed.
 */
final class Radio191284TrackInfoLoadedCallback
implements TrackInfoCallback {

    Radio191284TrackInfoLoadedCallback(Radio191284 radio, AudioItem trackInfoAudioItem) {
        this.radio = radio;
        this.item = trackInfoAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        // The finished task is cleared first, so a later cancel finds nothing to stop.
        radio.infoTask = null;

        // The item's title is the base; a tag title is only appended, never substituted.
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            // A tag title goes two lines under the item's title.
            if (trackInfo.title != null && trackInfo.title.length() > 0) {
                // With item title "A", tag "B" and separator "\n", the title becomes "A\n\nB".
                String crlf = System.getProperty("line.separator");
                radio.trackInfoTitle = item.title + crlf + crlf + trackInfo.title;
            }
            // Tags are copied as they are, so a missing tag stays null.
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            // A null result, as RemoteInfoTask gives for an unreadable file, blanks these fields.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // The dialog opens scrolled to the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // The pending item is cleared just before the dialog shows.
        radio.pendingItem = null;
        radio.showDialog(2);
    }

    final Radio191284 radio;
    final AudioItem item;
}
