/*
 * Passes a loaded track for one item to the owner's showTrackInfo. On error, only codes -3 and -1
 * store the passed text in lastBad7Html; every other code is dropped.
 */
package com.mivorio.dev666623.app682680;

final class Radio191245RadioTrackLoadCallback implements StreamInfoTask.TrackLoadListener {
	final Radio191245 radio;
	final AudioItem item;
	Radio191245RadioTrackLoadCallback(final Radio191245 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackLoaded(final TrackInfo2 result) {
		radio.showTrackInfo(item, result);
	}
	@Override
	public final void onError(final String error, final int responseCode) {
		switch (responseCode) {
		case -3:
		case -1: {
			radio.lastBad7Html = error;
		}
		}
	}
}
