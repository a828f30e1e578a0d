package com.mivorio.dev666623.app682680;

// call back for trying to get track information
final class Radio191261$15 implements StreamInfoTask.TrackLoadListener {
    final Radio191261 radio;
	final AudioItem item;

	Radio191261$15(final Radio191261 radio,
                   final AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
    public final void onTrackLoaded(final TrackInfo2 trackInfo) {
		// show track information
        radio.showTrackInfo(item, trackInfo);
	}

	@Override
    public final void onError(final String badUrl, final int reason) {
		// handle specific error cases
        switch(reason) {
			// Only these two reason codes record the URL as bad. All other codes are ignored.
			case -3:
			case -1:
				// mark this URL as being bad
                radio.lastBadUrl = badUrl;

				break;
			default:
				break;
		}
	}
}
