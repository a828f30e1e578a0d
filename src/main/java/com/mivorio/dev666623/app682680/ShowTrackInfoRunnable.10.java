package com.mivorio.dev666623.app682680;

/**
 * Fills the track info dialog from the AudioItem alone, with the looked-up fields left empty.
 */
final class ShowTrackInfoRunnable implements Runnable {
	Radio191287 activity;
	AudioItem item_p;
	
	// Runnable records what item to use to fill in the track info page
	// with if no detailed track information is available.
	ShowTrackInfoRunnable(Radio191287 activity, AudioItem item) {
		this.activity = activity;
		item_p = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.closeDialog();
		// Unlike TrackInfoLoadedCallback, this prepares the dialog before the fields are set.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item_p.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item_p.description;
		activity.setUpTrackInfoLayout();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
