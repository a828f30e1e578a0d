/*
 * Opens info dialog 2 for an item with only its own title and description. It closes dialog 3,
 * drops pendingTask and pendingItem, and empties artist, album, year and shoutcast.
 */
package com.mivorio.dev666623.app682680;

final class Radio191282ShowTrackInfoRunnable implements Runnable
{
    final Radio191282 radio;
    final AudioItem item;

    Radio191282ShowTrackInfoRunnable(Radio191282 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Scroll position is reset to 0 for each item shown, so the previous item's scroll is not
        // reused.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
