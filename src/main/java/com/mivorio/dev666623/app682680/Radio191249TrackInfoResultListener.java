/*
 * Forwards a loaded track, with its item, to showTrackInfo. Error codes -3 and -1 store the passed
 * string in lastBadUrl; all other codes are ignored.
 */
package com.mivorio.dev666623.app682680;

final class Radio191249TrackInfoResultListener implements StreamInfoTask.TrackLoadListener {
	final Radio191249 owner;
	final AudioItem item;

	Radio191249TrackInfoResultListener(Radio191249 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackInfo2 track) {
		owner.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String url, int errorCode) {
		if (errorCode == -3
				|| errorCode == -1) {
			owner.lastBadUrl = url;
		}
	}
}
