/*
 * Runnable that opens the track-info dialog with only the item's own title and description. Before
 * that, it closes dialog 3, clears the tag fields and resets the scroll position.
 */
package com.mivorio.dev666623.app682680;

final class Radio191283$17 implements Runnable {
	final AudioItem val$item;
	final Radio191283 this$0;

	Radio191283$17(Radio191283 radio, AudioItem audioitem) {
		this.this$0 = radio;
		this.val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
