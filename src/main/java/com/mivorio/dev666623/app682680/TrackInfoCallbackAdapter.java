package com.mivorio.dev666623.app682680;

import android.widget.Toast;

/**
 * Fills the owner's track info fields from the fetched metadata, then shows dialog 2; a failed
 * lookup (no metadata) shows a toast instead.
 */
final class TrackInfoCallbackAdapter implements TrackInfoCallback {

	TrackInfoCallbackAdapter(Radio191253 radio191253, AudioItem audioItem) {
		this.owner = radio191253;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if ( track != null ) {
			// A tag title goes two lines under the item's title.
			if ( track.title != null && track.title.length() > 0 ) {
				String separator = System.getProperty("line.separator");
				owner.trackInfoTitle = item.title + separator + separator + track.title;
			}
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		} else {
			owner.pendingTrackInfoItem = null;
			Toast.makeText(owner, R.string.get_podcast_info_error, Toast.LENGTH_LONG)
				.show();
			return;
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}

	final Radio191253 owner;
	final AudioItem item;
}
