/*
 * Runnable that moves radio from dialog 3 to dialog 2 like Radio191279$16, but with no track data:
 * only the item's title and description are kept, artist, album, year and shoutcast fields are
 * empty.
 */
package com.mivorio.dev666623.app682680;

final class Radio191279$17 implements Runnable
{

    final Radio191279 radio;
    final AudioItem item;

    Radio191279$17(Radio191279 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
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
