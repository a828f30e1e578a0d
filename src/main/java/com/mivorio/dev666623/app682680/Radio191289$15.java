/*
 * Forwards a successful track load, together with the audio item given at construction, to the
 * radio's showTrackInfo; on failure, error codes -3 and -1 store the bad result in the radio's
 * lastBadHtml.
 */
package com.mivorio.dev666623.app682680;

final class Radio191289$15 implements StreamInfoTask.TrackLoadListener
{
	final private AudioItem item;
    final Radio191289 radio;

	Radio191289$15(Radio191289 radio, AudioItem item)
	{
	    this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackInfo2 trackInfo2)
	{
		radio.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(String badResult, int errorCode)
	{
		// Only error codes -3 and -1 keep the result.
		switch (errorCode)
		{
			case -3:
			case -1:
			{
				radio.lastBadHtml = badResult;
				break;
			}
		}
	}
}
