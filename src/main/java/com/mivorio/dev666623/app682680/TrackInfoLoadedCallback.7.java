package com.mivorio.dev666623.app682680;

// Receives the result of a track info lookup for an AudioItem, fills in
// the track info fields and shows the track info dialog.
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	Radio191287 activity;
	AudioItem item_p;
	
	TrackInfoLoadedCallback(Radio191287 activity, AudioItem item) {
		this.activity = activity;
		item_p = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is removed and dialog 2 shown once the lookup finishes.
		activity.removeDialog(3);
		activity.closeDialog();
		activity.trackInfoTitle = item_p.title;
		// A null result still shows the dialog, with the artist, album and year fields blank.
		if (trackInfo != null) {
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
		activity.setUpTrackInfoLayout();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
