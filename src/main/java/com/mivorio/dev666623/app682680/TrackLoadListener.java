/*
 * Listener for a stream-info task. It passes a resolved track, with its item, to
 * showTrackInfoDialog, and on an error code it may store the returned text in the activity's
 * lastBadHtml.
 */
package com.mivorio.dev666623.app682680;

final class TrackLoadListener implements StreamInfoTask.Listener {
	final Radio191273 radio;
	final AudioItem item;

TrackLoadListener(Radio191273 radio, AudioItem item) {
	this.radio = radio;
	this.item = item;
}

@Override
public final void onTrackResolved(TrackInfo2 track) {
	radio.showTrackInfoDialog(item, track);
}

@Override
public final void onErrorCode(String lastBadHtml, int err) {
	// only error codes -3 and -1 keep the returned text
	if (err != -3 && err != -1) {
		return;
	}
	radio.lastBadHtml = lastBadHtml;
}
}
