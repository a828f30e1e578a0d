package com.mivorio.dev666623.app682680;

/**
 * Shows the info dialog with only the item's title and description, with every other field blank.
 */
final class Radio191241ShowTrackInfoRunnable implements Runnable {
	private final Radio191241 this$0;
	private final AudioItem item;

	Radio191241ShowTrackInfoRunnable(final Radio191241 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoYear = this$0.trackInfoShoutcast = this$0.trackInfoAlbum = this$0.trackInfoArtist = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
