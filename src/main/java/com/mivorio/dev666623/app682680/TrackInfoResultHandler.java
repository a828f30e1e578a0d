/*
 * Fills an owner's track-info fields once lookup finishes: removes dialog 3, clears pendingTask
 * and pendingItem, copies the item's title and description, uses artist, album and year from the
 * result, or empty strings when it is null, then shows dialog 2.
 */
package com.mivorio.dev666623.app682680;

final class TrackInfoResultHandler implements TrackInfoCallback {
	final Radio191251 owner;
	final AudioItem item;

	TrackInfoResultHandler(Radio191251 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
