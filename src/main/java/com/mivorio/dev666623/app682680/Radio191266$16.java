/*
 * When track info arrives, this callback removes dialog 3, fills the radio's trackInfo fields from
 * the item and the TrackInfo, sets showingTrackInfo and then shows dialog 2.
 */
package com.mivorio.dev666623.app682680;

    final class Radio191266$16
            implements TrackInfoCallback
    {

        final Radio191266 radio;
        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            radio.removeDialog(3);
            Radio191266.access$5200(radio);
            radio.trackInfoTitle = item.title;
            // A null trackinfo sets artist, album and year to empty strings, so the dialog never
            // shows values left over from an earlier track.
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
            // The Shoutcast field is cleared in both branches, and the description always comes
            // from the AudioItem, not from the TrackInfo.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            Radio191266.access$5000(radio);
            radio.showingTrackInfo = true;
            Radio191266.access$5400(radio);
            radio.showDialog(2);
        }

        Radio191266$16(Radio191266 radio, AudioItem audioitem)
        {
            this.radio = radio;
            item = audioitem;
        }
}
