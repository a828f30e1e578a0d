/*
 * Fallback that closes dialog 3 and opens dialog 2 scrolled to the top. It shows only the item's
 * title and description, with every other track-info field emptied.
 */
package com.mivorio.dev666623.app682680;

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
    radio.trackInfoTask = null;
    radio.trackInfoItem = null;
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }

}
