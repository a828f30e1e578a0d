package com.mivorio.dev666623.app682680;

/**
 * Shows the track info dialog with only the item's title and description, clearing other fields.
 */
final class TrackInfoResetTask implements Runnable {
	final Radio191245 radio;
	final AudioItem item;
	TrackInfoResetTask(final Radio191245 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.cancelTrackInfoRequest();
		// Runs before the fields are set, unlike TrackInfoLoadedCallback, which prepares the
		// dialog afterwards.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
