/*
 * Sets up the info dialog from a finished tag lookup, then opens dialog 2. The item gives the
 * title and description. The result gives artist, album and year, which are blanked when it is
 * null.
 */
package com.mivorio.dev666623.app682680;

final class Radio191278TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio191278 radio;
	final AudioItem item;
	
	Radio191278TrackInfoLoadedCallback(Radio191278 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo i) {
		radio.removeDialog(3);
		radio.infoTask = null;
		
		radio.trackInfoTitle = item.title;
		if (i != null) {
			radio.trackInfoArtist = i.artist;
			radio.trackInfoAlbum = i.album;
			radio.trackInfoYear = i.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// trackInfoItem is cleared only after every field is filled, just before dialog 2 is
		// shown.
		radio.trackInfoItem = null;
		radio.showDialog(2);
		
	}

}
