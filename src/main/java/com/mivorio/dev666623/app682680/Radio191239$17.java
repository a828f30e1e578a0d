package com.mivorio.dev666623.app682680;

/**
 * Shows dialog 2 with only the item's title and description, clearing every other track info
 * field.
 */
final class Radio191239$17 implements Runnable {

	final Radio191239 radio;
	final AudioItem item;
	
	Radio191239$17(Radio191239 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	@Override
	public final void run() {
    radio.removeDialog(3);
    Radio191239.access$5200(radio);
    Radio191239.access$5400(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio191239.access$5000(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }

}
