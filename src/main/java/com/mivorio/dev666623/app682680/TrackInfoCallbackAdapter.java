package com.mivorio.dev666623.app682680;

/**
 * Fills the owner's track info fields from the fetched metadata, blanking artist, album and year
 * when none came back, then shows dialog 2.
 */
final class TrackInfoCallbackAdapter implements TrackInfoCallback {

	TrackInfoCallbackAdapter(Radio191253 radio191253, AudioItem audioItem) {
		this.owner = radio191253;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if ( track != null ) {
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}

	final Radio191253 owner;
	final AudioItem item;
}
