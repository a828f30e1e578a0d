package com.mivorio.dev666623.app682680;

// Receives the result of a track info lookup for an AudioItem, fills in
// the track info fields and shows the track info dialog.
final class Radio191287TrackInfoLoadedCallback implements TrackInfoCallback {
	Radio191287 activity;
	AudioItem item_p;
	
	Radio191287TrackInfoLoadedCallback(Radio191287 activity, AudioItem item) {
		this.activity = activity;
		item_p = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and dialog 2 shown once the lookup finishes.
		activity.removeDialog(3);
		// The finished task is cleared, so a later cancel finds nothing to stop.
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item_p.title;
		// A null result still shows the dialog, with the artist, album and year fields blank.
		if (trackInfo != null) {
			// A tag title goes two lines under the item's title.
			if (trackInfo.title != null && trackInfo.title.length() > 0) {
				// With item title "A", tag "B" and separator "\n", the title becomes "A\n\nB".
				final String separator = System.getProperty("line.separator");
				activity.trackInfoTitle = item_p.title + separator + separator + trackInfo.title;
			}
			// Tags are copied as they are; a missing tag stays null.
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year; 
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = ""; 		
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item_p.description;
		// Dialog 2 opens scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// The pending item is cleared just before the dialog shows.
		activity.pendingTrackInfoItem = null;
		activity.showDialog(2);
	}
}
