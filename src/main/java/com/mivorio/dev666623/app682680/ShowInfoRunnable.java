package com.mivorio.dev666623.app682680;

/**
 * Shows only the item's own title and description; every fetched field stays blank.
 */
final class ShowInfoRunnable implements Runnable {

	ShowInfoRunnable(Radio191253 radio191253, AudioItem item) {
		owner = radio191253;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Radio191253 owner;
	final AudioItem item;
}
