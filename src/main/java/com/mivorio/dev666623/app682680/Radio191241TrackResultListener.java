/*
 * Receives a stream track lookup for one item. A loaded track goes with that item to
 * showTrackInfoDialog. On error, only codes -3 and -1 keep the passed text in lastBadHtml.
 */
package com.mivorio.dev666623.app682680;

final class Radio191241TrackResultListener implements StreamInfoTask.TrackLoadListener {
	private final Radio191241 this$0;
	private final AudioItem item;

	Radio191241TrackResultListener(final Radio191241 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackInfo2 track_info) {
		this$0.showTrackInfoDialog(item, track_info);
	}

	@Override
	public final void onError(String bad_html, int reponse_code) {
		switch (reponse_code) {
		case -3: 
		case -1:
			this$0.lastBadHtml = bad_html;
			break;
		default:
			break;
		}
	}
}
