package com.mivorio.dev666623.app682680;

// shows track info using only the audio item's own details
final class Radio191261$17 implements Runnable {
    final Radio191261 radio;
	final AudioItem item;

	Radio191261$17(final Radio191261 radio,
			final AudioItem audioItem) {
        this.radio = radio;
		item = audioItem;
	}

	@Override
    public final void run() {
        radio.removeDialog(3);

        Radio191261.access$5200(radio);

        Radio191261.access$5400(radio);

        //set up static information
        radio.trackInfoTitle = item.title;
        // The audio item has no artist, album or year, so these are blanked to avoid showing a
        // previous track's values.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio191261.access$5000(radio);

        // The flag is set before showDialog, which keeps the same order as the result callback.
        radio.showingTrackInfo = true;
	
        //show track info
        radio.showDialog(2);
	}
}
