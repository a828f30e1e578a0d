/*
 * Forwards a loaded track's info to the outer activity for the captured item; on an error, keeps
 * the returned HTML only for codes -3 and -1.
 */
package com.mivorio.dev666623.app682680;

final class Radio191285$15 implements StreamInfoTask.TrackLoadListener {
	final Radio191285 outer;
	final AudioItem item;

	Radio191285$15(Radio191285 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;

	}

	@Override
	public final void onTrackLoaded(TrackInfo2 trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Any other error code leaves lastBadHtml unchanged.
		if ((errorCode == -3) || (errorCode == -1))
			this.outer.lastBadHtml = html;
	}
}
