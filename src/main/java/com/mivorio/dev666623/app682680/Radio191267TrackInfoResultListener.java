package com.mivorio.dev666623.app682680;

// Receives the result of a track info download.

final class Radio191267TrackInfoResultListener implements StreamInfoTask.TrackLoadListener {

    final Radio191267 radio;
    final AudioItem item;

    Radio191267TrackInfoResultListener(
            final Radio191267 radio,
            final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Forwards the downloaded result for this item to the activity, which displays it.
     */
    @Override
	public final void onTrackLoaded(TrackInfo2 result) {
        // The item bound at construction is shown with the result, and no pending check is made.
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorType) {
        // Error types -3 and -1 keep the returned HTML. The only other type, -2, is a cancelled
        // lookup: it clears the task and pending item and closes dialog 3.
        if ((errorType == -3 || errorType == -1)) {
            radio.lastBad7Html = html;
        } else {
            // Any code other than -3 and -1 lands here and resets the request state without
            // showing a toast.
            radio.trackInfoTask = null;
            radio.pendingTrackItem = null;
            radio.removeDialog(3);
        }
    }

}
