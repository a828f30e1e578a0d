/*
 * Listener for a track-info load on one AudioItem. On success it passes the item and info to
 * Radio191268. An error with status -3 or -1 stores the returned HTML in lastBad7Html.
 */
package com.mivorio.dev666623.app682680;

final class Radio191268$15 implements StreamInfoTask.TrackLoadListener {
	final Radio191268 radio; 
	final AudioItem item;

	Radio191268$15(Radio191268 this$0, AudioItem item)
	{
		this.radio = this$0; 
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackInfo2 info)
	{
		this.radio.onTrackInfoLoaded(item, info);
	}
	
	@Override
	public final void onError(String html, int statusCode)
	{
		if (statusCode == -3 || statusCode == -1)
		{
			this.radio.lastBad7Html = html;
		}
	}

}
