/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description.
 * Unlike Radio191273TrackInfoListener, it prepares the dialog before setting the fields.
 */
package com.mivorio.dev666623.app682680;

final class TrackSwitchRunnable implements Runnable {
	final Radio191273 radio;
	final AudioItem item;

TrackSwitchRunnable(Radio191273 radio, AudioItem item) {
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
	radio.updateTrackInfoViews();
	radio.showingTrackInfo = true;
	radio.showDialog(2);
}
}
