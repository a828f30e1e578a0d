/*
 * Listener tied to one Radio191288 and one AudioItem. A loaded TrackInfo2 is shown for that item.
 * For error codes -3 and -1 the returned HTML is stored in radio.lastBadHtml, and all other codes
 * are ignored.
 */
package com.mivorio.dev666623.app682680;

final class Radio191288$15 implements StreamInfoTask.TrackLoadListener {
	final Radio191288 radio;
	final AudioItem item;

	Radio191288$15(Radio191288 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1: {
			radio.lastBadHtml = html;
			break;
		}
		default: {
			break;
		}
		}
	}
}
