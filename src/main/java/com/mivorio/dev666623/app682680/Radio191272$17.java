/*
 * Runnable that shows dialog 2 with only the AudioItem's title and description, clearing the other
 * fields; unlike Radio191272$16, it calls prepareTrackInfoDisplay before setting the fields rather
 * than after.
 */
package com.mivorio.dev666623.app682680;

final class Radio191272$17 implements Runnable
{
    
    final Radio191272 radio;
    final AudioItem item;
    
    Radio191272$17(Radio191272 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoDialog();
        radio.prepareTrackInfoDisplay();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
