/*
 * Callback that switches radio from dialog 3 to dialog 2 after filling its track-info fields for
 * the captured item. Title and description come from the item; artist, album and year come from
 * the TrackInfo, or are empty when it is null. The shoutcast field is blanked, scrolling returns
 * to the top, and the task and pending item are cleared.
 */
package com.mivorio.dev666623.app682680;

final class Radio191279$16 implements TrackInfoCallback
{

    final Radio191279 radio;
    final AudioItem item;

    Radio191279$16(Radio191279 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackItem = null;
        radio.showDialog(2);
    }
}
