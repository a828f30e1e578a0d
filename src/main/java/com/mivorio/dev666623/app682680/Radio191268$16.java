package com.mivorio.dev666623.app682680;

final class Radio191268$16 implements TrackInfoCallback {
	final Radio191268 radio;
	final AudioItem item; 
	Radio191268$16(Radio191268 this$0, AudioItem item) {
		radio = this$0;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo netInfo){
		// Dismisses dialog 3 before dialog 2 is shown. When no network info arrived, artist, album
		// and year are set to empty strings rather than left null.
		radio.removeDialog(3);
		Radio191268.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		if (netInfo != null){
			radio.trackInfoArtist = netInfo.artist;
			radio.trackInfoAlbum = netInfo.album;
			radio.trackInfoYear = netInfo.year;
		}
		else{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The fields must all be set before prepareTrackInfo and refreshTrackInfoView read them.
		Radio191268.prepareTrackInfo(radio);
		radio.showingTrackInfo = true;
		Radio191268.refreshTrackInfoView(radio);
		radio.showDialog(2);
	}
}
