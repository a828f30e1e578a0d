package com.mivorio.dev666623.app682680;

import com.mivorio.dev666623.app682680.StreamInfoTask.TrackLoadListener;

// Listener for the result of a track info lookup for an AudioItem.
final class Radio191287TrackInfoResultListener implements TrackLoadListener {
	Radio191287 activity;
	AudioItem item_p;
	
	Radio191287TrackInfoResultListener(Radio191287 activity, AudioItem item) {
		this.activity = activity;
		item_p = item;
	}
	
	@Override
	public final void onTrackLoaded(TrackInfo2 result) {
		// Called on success and, with TrackInfo2.empty(), after onError on a failed lookup.
		activity.onTrackInfoReady(item_p, result);
	}
	
	@Override
    public final void onError(String html, int errorCode) {
		// Only the responses for error codes -3 and -1 are kept.
		if ((errorCode == -3) || (errorCode == -1)) {
			activity.lastBadHtml = html;
		}
    }
}
