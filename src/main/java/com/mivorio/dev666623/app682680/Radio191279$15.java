package com.mivorio.dev666623.app682680;

/**
 * Receives the result of loading track info for a single audio item.
 */
final class Radio191279$15 implements TrackInfoLoader.TrackLoadListener
{

    final Radio191279 radio;
    final AudioItem item;

    Radio191279$15(Radio191279 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackinfo2)
    {
        Radio191279.showTrackInfo(radio, item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // only error codes -3 and -1 keep the returned text
        if (i != -3 && i != -1)
        {
            return;
        }
        radio.lastBadHtml = s;
    }
}
