/*
 * Takes a file-tag lookup's result for one AudioItem, copies it into the radio's track-info fields
 * and shows dialog 2. A non-null result supplies title, artist, album and year, while a null one
 * falls back to the item's own values.
 */
package com.mivorio.dev666623.app682680;

final class Radio191282TrackInfoHandler implements TrackInfoCallback
{
    final Radio191282 radio;
    final AudioItem item;

    Radio191282TrackInfoHandler(Radio191282 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is closed and the finished task cleared before dialog 2 is shown, so a later
        // cancel finds nothing to stop.
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // Non-null info replaces all four fields as given, even a null tag; the item's title set
        // above survives only when info is null.
        if (info != null)
        {
            this.radio.trackInfoTitle = info.title;
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        }
        else
        {
            this.radio.trackInfoArtist = this.item.artist;
            this.radio.trackInfoAlbum = this.item.album;
            this.radio.trackInfoYear = this.item.year;
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingItem = null;
        this.radio.showDialog(2);
    }
}
