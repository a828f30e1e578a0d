package com.mivorio.dev666623.app682680;

import android.widget.Toast;

/**
 * Fills the track info fields from a lookup result and shows the info dialog; a failed lookup (no
 * result) shows a toast instead.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {
	private final Radio191241 this$0;
	private final AudioItem item;

	TrackInfoReadyCallback(final Radio191241 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track_info) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.trackInfoTitle = item.title;
		if (track_info != null) {
			this$0.trackInfoArtist = track_info.artist;
			this$0.trackInfoAlbum = track_info.album;
			this$0.trackInfoYear = track_info.year;
		} else {
			// A null result means the fetch failed. A toast is shown and the info dialog is not.
			this$0.pendingItem = null;
			Toast.makeText(this$0, this$0.getString(R.string.format_unable_to_load_info, item.title),
				Toast.LENGTH_LONG).show();
			return;
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}
}
