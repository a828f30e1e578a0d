/*
 * Passes loaded track info to the radio's showTrackInfo; an error message with context -3 or -1 is
 * kept in lastBadHtml, and other contexts are ignored.
 */
package com.mivorio.dev666623.app682680;

final class Radio191239$15 implements StreamInfoTask.TrackLoadListener {
	
	final Radio191239 radio;
	final AudioItem item;
	
	Radio191239$15(Radio191239 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	@Override
	public final void onTrackLoaded(TrackInfo2 trackInfo) {
    radio.showTrackInfo(item, trackInfo);
  }

	@Override
	public final void onError(String message, int context) {
		switch (context) {
			case -3:
			case -1:
				radio.lastBadHtml = message;
				break;
		}
	}

}
