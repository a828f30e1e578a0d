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
	public void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		// All fields are set before showDialog, which displays them.
		radio.trackInfoTitle = item.title;
		if (trackInfo == null) {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		} else {
			// The tag title is put under the item title with a blank line between them, but only
			// when the tag title is not empty.
			if (trackInfo.title != null && trackInfo.title.length() > 0) {
				String property = System.getProperty("line.separator");
				radio.trackInfoTitle = item.title + property + property + trackInfo.title;
			}
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;
		radio.showDialog(2);
	}
}
