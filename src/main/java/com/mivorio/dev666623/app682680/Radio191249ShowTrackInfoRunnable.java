/*
 * Opens info dialog 2 for an item using only its own title and description. It closes dialog 3,
 * clears pendingTask and pendingTrackItem, and empties artist, album, year and shoutcast.
 */
package com.mivorio.dev666623.app682680;

final class Radio191249ShowTrackInfoRunnable implements Runnable {
	final Radio191249 owner;
	final AudioItem item;

	Radio191249ShowTrackInfoRunnable(Radio191249 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
    	owner.removeDialog(3);
    	owner.pendingTask = null;
    	owner.pendingTrackItem = null;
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
}
