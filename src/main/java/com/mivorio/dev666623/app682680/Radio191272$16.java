/*
 * Track-info callback that fills the Radio191272 track-info fields from the AudioItem and the
 * returned TrackInfo, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev666623.app682680;

final class Radio191272$16 implements TrackInfoCallback
{
    
    final Radio191272 radio;
    final AudioItem item;
    
    Radio191272$16(Radio191272 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.clearTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        // A null info clears artist, album and year to empty strings rather than keeping the
        // previous values, and the Shoutcast text is always cleared.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDisplay();
        radio.showDialog(2);
    }
}
