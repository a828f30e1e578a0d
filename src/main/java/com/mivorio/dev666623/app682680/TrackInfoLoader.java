package com.mivorio.dev666623.app682680;

/**
 * Forwards track lookup results to the owning screen for a single item.
 */
final class TrackInfoLoader implements Radio191251.TrackLoadListener {
	final Radio191251 owner;
	final AudioItem item;

	TrackInfoLoader(Radio191251 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 trackInfo) {
		Radio191251.showTrackInfo(owner, item, trackInfo);
	}

	@Override
	public final void onResponse(String content, int contentType) {
		// Content types -1 and -3 keep the raw response on the owner; other types are ignored.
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
