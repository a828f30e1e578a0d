/*
 * Callback that clears dialog 3 and resets the radio's track-info fields. It then fills them from
 * the item's title and description plus the lookup result, refreshes the view and shows dialog 2.
 * A null result blanks artist, album and year instead of failing.
 */
package com.mivorio.dev666623.app682680;

final class Radio191288$16 implements TrackInfoCallback {
	final Radio191288 radio;
	final AudioItem item;

	Radio191288$16(Radio191288 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		if(info != null) {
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
		radio.updateTrackInfoView();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
