/*
 * Opens info dialog 2 from the item alone. It closes dialog 3 and clears infoTask and
 * trackInfoItem. The item gives the title and description, and artist, album, year and shoutcast
 * are emptied.
 */
package com.mivorio.dev666623.app682680;

final class Radio191278ShowTrackInfoRunnable implements Runnable {
	final Radio191278 radio;
	final AudioItem item;

	
	Radio191278ShowTrackInfoRunnable(Radio191278 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoTask = null;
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
