package com.mivorio.dev666623.app682680;

final class Radio191239$16 implements TrackInfoCallback {
	
	final Radio191239 radio;
	final AudioItem item;
	
	Radio191239$16(Radio191239 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
    // Closes dialog 3 before filling the track info fields and showing dialog 2.
    radio.removeDialog(3);
    Radio191239.access$5200(radio);
    radio.trackInfoTitle = item.title;
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio191239.access$5000(radio);
    radio.showingTrackInfo = true;
    Radio191239.access$5400(radio);
    radio.showDialog(2);
  }

}
