/*
 * Handles the result of a track-info lookup for one audio item. It closes dialog 3, clears the
 * pending task, fills the track-info fields on the owning Radio191255 from the item and the lookup
 * result, and then shows dialog 2.
 */
package com.mivorio.dev666623.app682680;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	
	final Radio191255 radio;
	final AudioItem item;

    TrackInfoLoadCallback(Radio191255 owner, AudioItem items) { 
    	this.radio = owner;
    	this.item = items;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		// The item's own title is the default, which is used when there is no tag title.
		radio.trackInfoTitle = item.title; 
		if (trackInfo != null){
			// Example: title "Radio" and tag title "Tune" give "Radio", a blank line, then "Tune".
			if (trackInfo.title != null && trackInfo.title.length() > 0) {
				String line = System.getProperty("line.separator");
				radio.trackInfoTitle = item.title + line + line + trackInfo.title;
			}
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else{
			// With no result, the fields become empty strings instead of null, so the dialog shows
			// them as blank.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";	
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);
	}  
}
