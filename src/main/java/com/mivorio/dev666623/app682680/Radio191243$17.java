/*
 * Fallback that shows dialog 2 for one AudioItem with only its title and description, blanking
 * every tag field and resetting the scroll position, after closing dialog 3.
 */
package com.mivorio.dev666623.app682680;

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
        radio.infoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
