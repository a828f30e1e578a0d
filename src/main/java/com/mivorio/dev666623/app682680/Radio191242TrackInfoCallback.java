package com.mivorio.dev666623.app682680;

/**
 * Closes dialog 3 and shows the track-info dialog (id 2). A null result shows empty artist, album
 * and year.
 */
final class Radio191242TrackInfoCallback implements TrackInfoCallback {

	private final Radio191242 radio;
	private final AudioItem item;

	Radio191242TrackInfoCallback(final Radio191242 station, final AudioItem item)
		{this.radio = station; this.item = item;}

	@Override
	public void onInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearPendingTrackInfo();
		// All fields are set before updateTrackInfo and showDialog, which display them.
		radio.trackInfoTitle = item.title;
		if (trackInfo == null) {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		} else {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
