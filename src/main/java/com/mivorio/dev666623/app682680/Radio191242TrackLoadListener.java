/*
 * Passes a loaded track and its item to radio.showTrackInfo. On error it keeps the returned HTML
 * in lastBad7Html.
 */
package com.mivorio.dev666623.app682680;

final class Radio191242TrackLoadListener implements StreamInfoTask.TrackLoadListener {

	private final Radio191242 radio;
	private final AudioItem item;

	Radio191242TrackLoadListener(final Radio191242 station, final AudioItem item)
		{this.radio = station; this.item = item;}

	@Override
	public void onTrackLoaded(TrackInfo2 trackInfo2) {
		radio.showTrackInfo(item, trackInfo2);
	}

	@Override
	public void onError(String html, int state) {
		switch (state) {
			// Only states -1 and -3 store the HTML. Every other state is ignored.
			case -1:
			case -3:
				radio.lastBad7Html = html;
				break;
			default:
				break;
		}
	}	
}
