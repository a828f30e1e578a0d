package com.mivorio.dev666623.app682680;

/**
 * Forwards a fetched track to the owner along with the item it was requested for, while that item
 * is still pending and the info dialog is not open.
 */
final class Radio191253TrackLoadAdapter implements StreamInfoTask.TrackLoadListener {

	Radio191253TrackLoadAdapter(Radio191253 radio191253, AudioItem item) {
		this.owner = radio191253;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackInfo2 audioItem) {
		// Results for an item that is no longer pending, or that arrive while the info dialog is
		// already open, are dropped.
		if ( item == owner.pendingTrackInfoItem && owner.showingTrackInfo == false ) {
			// On an accepted result, lastBadHtml is set to the item's uri rather than to page
			// text, before the info is shown.
			owner.lastBadHtml = item.uri;
			owner.showTrackInfo(item, audioItem);
		}
	}

	@Override
	public final void onError(String s, int errorCode) {
		// On error codes -3 and -1 the owner keeps the string given with the error; other codes
		// are ignored.
		if ( errorCode == -3 || errorCode == -1 ) {
			// This path has no pending-item check, so any matching error overwrites lastBadHtml.
			owner.lastBadHtml = s;
		}
	}

	final Radio191253 owner;
	final AudioItem item;
}
