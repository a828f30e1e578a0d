package com.mivorio.dev666623.app682680;

/**
 * Fills the track info dialog from the AudioItem alone, with the looked-up fields left empty.
 */
final class Radio191287ShowTrackInfoRunnable implements Runnable {
	Radio191287 activity;
	AudioItem item_p;
	
	// Runnable records what item to use to fill in the track info page
	// with if no detailed track information is available.
	Radio191287ShowTrackInfoRunnable(Radio191287 activity, AudioItem item) {
		this.activity = activity;
		item_p = item;
	}
	
	@Override
	public final void run() {
		// Task and pending item are cleared first, so a later cancel finds nothing to stop.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item_p.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item_p.description;
		// Dialog 2 is shown even if it is already showing.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
