/*
 * Callback for a track-info lookup: it removes dialog 3 and resets the activity's track-info
 * fields. It fills them from the item and the returned info, blanking artist, album and year when
 * info is null, then prepares and shows dialog 2.
 */
package com.mivorio.dev666623.app682680;

final class Radio191273TrackInfoListener implements TrackInfoCallback {
	final Radio191273 radio;
	final AudioItem item;

Radio191273TrackInfoListener(Radio191273 radio, AudioItem item) {
	this.radio = radio;
	this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo info) {
	radio.removeDialog(3);
	radio.resetTrackInfo();
	radio.trackInfoTitle = item.title;
	if (info != null) {
		radio.trackInfoArtist = info.artist;
		radio.trackInfoAlbum = info.album;
		radio.trackInfoYear = info.year;
	} else {
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
	}
	radio.trackInfoShoutcast = "";
	radio.trackInfoDescription = item.description;
	radio.updateTrackInfoViews();
	radio.showingTrackInfo = true;
	radio.prepareTrackInfoDialog();
	radio.showDialog(2);
}
}
