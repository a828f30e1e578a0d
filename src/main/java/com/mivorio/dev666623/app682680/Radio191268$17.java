/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description. It
 * blanks the artist, album, year and shoutcast fields and clears the pending task and item.
 */
package com.mivorio.dev666623.app682680;

final class Radio191268$17 implements Runnable {
	final AudioItem item;
	final Radio191268 radio;
	Radio191268$17(Radio191268 this$0, AudioItem item) {
		radio = this$0;
		this.item = item;
	}

	@Override
	public final void run(){
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
