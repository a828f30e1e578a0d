/*
 * Opens info dialog 2 for an item when no details are loaded. Dialog 3 closes, and pendingTask and
 * pendingItem are cleared. The item supplies the title and description, and artist, album, year
 * and shoutcast are emptied.
 */
package com.mivorio.dev666623.app682680;

final class Radio191251TrackInfoFallback implements Runnable {
	final Radio191251 owner;
	final AudioItem item;

	Radio191251TrackInfoFallback(Radio191251 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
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
