package com.mivorio.dev666623.app682680;

/**
 * Shows the track info dialog with only the item's title and description, with no loaded metadata.
 */
final class ShowTrackInfoTask implements Runnable {
	
	final Radio191255 radio;
	final AudioItem item;

    ShowTrackInfoTask(Radio191255 owner, AudioItem items) { 
    	this.radio = owner;
    	this.item = items;
    }

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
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
