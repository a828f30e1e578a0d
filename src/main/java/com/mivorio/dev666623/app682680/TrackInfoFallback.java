package com.mivorio.dev666623.app682680;

/**
 * Shows the track info dialog with only the item's own title and description when no lookup result
 * is used.
 */
final class TrackInfoFallback implements Runnable {
	final Radio191251 owner;
	final AudioItem item;

	TrackInfoFallback(Radio191251 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio191251.hideTrackInfoLoading(owner);
		// The state is cleared before the fields are set, so refreshTrackInfoViews sees only the
		// values assigned here.
		Radio191251.clearTrackInfoState(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio191251.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
