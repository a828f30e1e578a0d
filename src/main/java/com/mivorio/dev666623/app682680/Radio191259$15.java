/*
 * Handles track-load callbacks for one captured item, passing track info to the outer object
 * through an accessor and keeping error text there.
 */
package com.mivorio.dev666623.app682680;

final class Radio191259$15 implements TrackLoader.TrackLoadListener
{
	final Radio191259 this$0;
	final AudioItem val$item;

	Radio191259$15(Radio191259 radio, AudioItem item)
	{
		this$0 = radio;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		Radio191259.access$3100(this$0, val$item, trackInfo);
	}

	@Override
	public final void onError(String errorHtml, int errorId)
	{
		// only keep the error text for these error codes
		if (errorId != -3 && errorId != -1)
		{
			// Other error codes are ignored, so any earlier errorHtml stays as it was.
			return;
		}
		this$0.errorHtml = errorHtml;
	}
}
