/*
 * Listener that shows loaded track info for one item on the Radio191283 instance, and keeps the
 * error text when the error code is -3 or -1.
 */
package com.mivorio.dev666623.app682680;

final class Radio191283$15 implements StreamInfoTask.TrackLoadListener {
	final AudioItem val$item;
	final Radio191283 this$0;

	Radio191283$15(Radio191283 radio, AudioItem audioitem) {
		this.this$0 = radio;
		this.val$item = audioitem;
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1) {
			this$0.lastBadHtml = s;
		}
	}

	@Override
	public final void onTrackLoaded(TrackInfo2 trackinfo2) {
		this$0.showTrackInfo(this.val$item, trackinfo2);
	}
}
