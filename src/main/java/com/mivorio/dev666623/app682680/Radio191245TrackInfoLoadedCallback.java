package com.mivorio.dev666623.app682680;

/**
 * Shows the track info dialog once details are fetched. Uses the loaded info when present and
 * falls back to the list item, while the description always comes from the list item.
 */
final class Radio191245TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio191245 radio;
	final AudioItem item;
	Radio191245TrackInfoLoadedCallback(final Radio191245 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is closed and the pending request dropped before dialog 2 is shown with the
		// results.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		// With a null result the title, artist, album and year all come from the list item, so
		// they still show.
		radio.trackInfoTitle = (trackInfo != null) ? trackInfo.title : item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = item.artist;
			radio.trackInfoAlbum = item.album;
			radio.trackInfoYear = item.year;
		}
		// Shoutcast info is always cleared because this path only has track metadata.
		radio.trackInfoShoutcast = "";
		// The description always comes from the item, even when trackInfo is non-null.
		radio.trackInfoDescription = item.description;
		// The scroll position is reset to the top for each new dialog.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;
		radio.showDialog(2);
	}
}
