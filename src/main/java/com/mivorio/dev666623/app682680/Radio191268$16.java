/*
 * Callback that removes dialog 3, fills the Radio191268 track-info fields for one AudioItem and
 * shows dialog 2. With info, the artist, album and year come from it and a non-empty tag title is
 * appended to the title; with null info these fields are blanked. In both cases the shoutcast text
 * is cleared, the scroll is reset to the top and the pending item is dropped.
 */
package com.mivorio.dev666623.app682680;

final class Radio191268$16 implements TrackInfoCallback {
	final Radio191268 radio;
	final AudioItem item; 
	Radio191268$16(Radio191268 this$0, AudioItem item) {
		radio = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo netInfo){
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		if (netInfo != null){
			// The tag title, when present, goes below the title after a blank line, using the platform
			// line separator.
			if (netInfo.title != null && netInfo.title.length() > 0) {
				String separator = System.getProperty("line.separator");
				radio.trackInfoTitle = item.title + separator + separator + netInfo.title;
			}
			radio.trackInfoArtist = netInfo.artist;
			radio.trackInfoAlbum = netInfo.album;
			radio.trackInfoYear = netInfo.year;
		}
		else{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;
		radio.showDialog(2);
	}
}
