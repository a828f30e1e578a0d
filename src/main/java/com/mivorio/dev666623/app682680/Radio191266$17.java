/*
 * Runnable that fills the radio's track-info fields with only the item's title and description,
 * blanks the rest, and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev666623.app682680;

    final class Radio191266$17
            implements Runnable
    {

        final Radio191266 radio;
        final AudioItem item;

        @Override
        public final void run()
        {
            radio.removeDialog(3);
            Radio191266.access$5200(radio);
            // Unlike the TrackInfoCallback path, access$5400 runs here before the fields are
            // filled rather than after showingTrackInfo is set.
            Radio191266.access$5400(radio);
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            Radio191266.access$5000(radio);
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }

        Radio191266$17(Radio191266 radio, AudioItem audioitem)
        {
            this.radio = radio;
            item = audioitem;
        }
}
