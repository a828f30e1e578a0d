package com.mivorio.dev666623.app682680;

import com.mivorio.dev666623.app682680.TrackInfoLoader.TrackLoadListener;

// Listener for the result of a track info lookup for an AudioItem.
final class TrackInfoResultListener implements TrackLoadListener {
	Radio191287 activity;
	AudioItem item_p;
	
	TrackInfoResultListener(Radio191287 activity, AudioItem item) {
		this.activity = activity;
		item_p = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 result) {
		activity.handleTrackInfoComplete(item_p, result);
	}
	
	@Override
    public final void onError(String html, int errorCode) {
		// Only the responses for error codes -3 and -1 are kept.
		if ((errorCode == -3) || (errorCode == -1)) {
			activity.lastBadHtml = html;
		}
    }
}
