/*
 * Listener for one AudioItem: a loaded TrackInfo2 is handed to radio.showTrackInfo with that item,
 * while an error stores its text in radio.lastBad7Html only for codes -3 and -1.
 */
package com.mivorio.dev666623.app682680;

final class Radio191279$15 implements StreamInfoTask.TrackLoadListener
{

    final Radio191279 radio;
    final AudioItem item;

    Radio191279$15(Radio191279 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackinfo2)
    {
        radio.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // only error codes -3 and -1 keep the returned text
        if (i != -3 && i != -1)
        {
            return;
        }
        radio.lastBad7Html = s;
    }
}
