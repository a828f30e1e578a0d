/*
 * Callback that fills the Radio191283 track-info fields from a TrackInfo result for one item, then
 * closes dialog 3 and opens dialog 2.
 */
package com.mivorio.dev666623.app682680;

final class Radio191283$16 implements TrackInfoCallback {
	final Radio191283 this$0;
	final AudioItem val$item;

	Radio191283$16(Radio191283 radio, AudioItem audioitem) {
		this.this$0 = radio;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = val$item.title;
		if (trackinfo != null) {
			// A tag title goes two lines under the item's title.
			if (trackinfo.title != null && trackinfo.title.length() > 0) {
				String newLine = System.getProperty("line.separator");
				this$0.trackInfoTitle = val$item.title + newLine + newLine + trackinfo.title;
			}
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			// With no result, artist, album and year are blanked so values from an earlier item do
			// not remain, and the title stays the item's own.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingTrackInfoItem = null;
		this$0.showDialog(2);
	}
}
