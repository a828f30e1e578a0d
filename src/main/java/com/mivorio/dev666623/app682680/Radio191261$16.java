package com.mivorio.dev666623.app682680;

// call back that shows track information once it has been retrieved
final class Radio191261$16 implements TrackInfoCallback {
    final Radio191261 radio;
	final AudioItem item;

	Radio191261$16(final Radio191261 radio, final AudioItem audioItem) {
        this.radio = radio;
		item = audioItem;
	}

	@Override
    public final void onTrackInfo(final TrackInfo results) {
        radio.removeDialog(3);

        Radio191261.access$5200(radio);

        //set up static information
        radio.trackInfoTitle = item.title;

        //set artist, album and year from the results, if any
        if(results != null) {
            // Results can be null, and each field is then set to an empty string so values from a
            // previous track are not shown.
            radio.trackInfoArtist = results.artist;
            radio.trackInfoAlbum = results.album;
            radio.trackInfoYear = results.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        // The shoutcast field is always cleared on this path, whatever the results contain.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio191261.access$5000(radio);

        // The flag and all the fields are set before the dialog is shown, because the dialog is
        // built from them.
        radio.showingTrackInfo = true;

        //show track info
        Radio191261.access$5400(radio);
        radio.showDialog(2);
	}
}
