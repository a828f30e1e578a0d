/*
 * Hands a loaded track and its item to showTrackInfo. An error with code -1 or -3 keeps the passed
 * content in lastBadHtml; any other code changes nothing.
 */
package com.mivorio.dev666623.app682680;

final class Radio191251TrackInfoLoader implements StreamInfoTask.TrackLoadListener {
	final Radio191251 owner;
	final AudioItem item;

	Radio191251TrackInfoLoader(Radio191251 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String content, int contentType) {
		switch (contentType) {
			case -1:
			case -3:
				owner.lastBadHtml = content;
				break;
			default:
				break;
		}
	}
}
