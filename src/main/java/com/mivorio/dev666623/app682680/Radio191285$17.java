/*
 * Shows the item's title and description alone, with every tag field blanked, after dropping
 * dialog 3 and the pending task and item.
 */
package com.mivorio.dev666623.app682680;

final class Radio191285$17 implements Runnable {
	final Radio191285 outer;
	final AudioItem item;

	Radio191285$17(Radio191285 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;

	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		// Set before showDialog so the dialog sees the new state.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
