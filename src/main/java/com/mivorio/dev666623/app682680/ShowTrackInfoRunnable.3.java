package com.mivorio.dev666623.app682680;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio191249 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio191249 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
    	owner.removeDialog(3);
    	owner.resetTrackInfo();
		// Refreshes before the fields are set, so it uses the values just reset.
		owner.refreshTrackInfoDialog();
    	owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	owner.prepareTrackInfoDialog();
    	owner.showingTrackInfo = true;
    	owner.showDialog(2);
	}
}
