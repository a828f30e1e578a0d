package com.mivorio.dev666623.app682680;

/**
 * Shows dialog 2 with only the item's own title and description, clearing the other track fields.
 */
final class Radio191243$17 implements Runnable
{
    final Radio191243 radio;
    final AudioItem item;

    Radio191243$17(Radio191243 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio191243.access$5200(radio);
        Radio191243.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio191243.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
