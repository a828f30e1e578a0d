/*
 * Runnable that shows dialog 2 for an item with only its title and description, leaving artist,
 * album, year and shoutcast blank. Unlike the TrackInfoCallback version, it calls
 * prepareTrackInfoDialog before the fields are set.
 */
package com.mivorio.dev666623.app682680;

final class Radio191288$17 implements Runnable {
	final Radio191288 radio;
	final AudioItem item;

	Radio191288$17(Radio191288 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoView();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
