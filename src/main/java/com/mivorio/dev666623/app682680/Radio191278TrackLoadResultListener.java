/*
 * Sends a loaded track, with its item, to showTrackInfo. Error codes -3 and -1 keep the passed
 * HTML in lastBadHtml; any other code matches no case.
 */
package com.mivorio.dev666623.app682680;

final class Radio191278TrackLoadResultListener implements StreamInfoTask.TrackLoadListener {
	final Radio191278 radio;
	final AudioItem item;
	
	Radio191278TrackLoadResultListener(Radio191278 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackLoaded(TrackInfo2 t) {
		
		radio.showTrackInfo(item, t);
	}

	@Override
	public final void onError(String html, int code) {
		switch (code) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}

	}

}
