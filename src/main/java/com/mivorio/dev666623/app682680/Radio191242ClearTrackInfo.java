/*
 * Runnable that closes dialog 3 and opens dialog 2 showing only the item's title and description,
 * with no tag details.
 */
package com.mivorio.dev666623.app682680;

final class Radio191242ClearTrackInfo implements Runnable {

	private final Radio191242 radio;
	private final AudioItem item;

	Radio191242ClearTrackInfo(final Radio191242 station, final AudioItem item)
		{this.radio = station; this.item = item;}

	@Override
	public void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		// The tag fields are blanked so dialog 2 shows nothing left from an earlier track.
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
