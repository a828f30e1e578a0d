/*
 * Shows dialog 2 with a fixed no-info title and every other field blank, in place of item details.
 * infoTask and trackInfoItem are not cleared here.
 */
package com.mivorio.dev666623.app682680;

final class Radio191278TrackInfoErrorRunnable implements Runnable {
	final Radio191278 radio;

	
	Radio191278TrackInfoErrorRunnable(Radio191278 radio) {
		this.radio = radio;
	}


	@Override
	public final void run() {
		// Closes dialog 3, then shows dialog 2 with the "no info" text as its title.
		radio.removeDialog(3);
		String text = radio.getString(R.string.no_info_available);
		// A null string is swapped for an empty one, so trackInfoTitle is never set to null here.
		if (text == null) {
			text = "";
		}
		radio.trackInfoTitle = text;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = "";
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
