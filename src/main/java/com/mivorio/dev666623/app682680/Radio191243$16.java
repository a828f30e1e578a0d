/*
 * Fills the track-info fields of radio from one AudioItem and a TrackInfo that may be null, clears
 * infoTask and trackInfoItem, closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev666623.app682680;

final class Radio191243$16 implements TrackInfoCallback
{
    final Radio191243 radio;
    final AudioItem item;

    Radio191243$16(Radio191243 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            // A tag title is added under the item title after a blank line.
            if (trackinfo.title != null && trackinfo.title.length() > 0)
            {
                final String newline = System.getProperty("line.separator");
                // Example: item title "News" and tag title "Live" become "News", two line
                // separators, then "Live".
                radio.trackInfoTitle = item.title + newline + newline + trackinfo.title;
            }
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            // Without track info, the artist, album and year are blanked and the title is just the
            // item title.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared and the description always comes from the item,
        // whatever the tag data holds.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
