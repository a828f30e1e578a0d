/*
 * Listener tying one AudioItem to a Radio191243: a loaded TrackInfo2 is passed to
 * radio.showTrackInfo together with that item, while an error only updates radio state.
 */
package com.mivorio.dev666623.app682680;

final class Radio191243$15 implements StreamInfoTask.TrackLoadListener
{
    final Radio191243 radio;
    final AudioItem item;

    Radio191243$15(Radio191243 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackinfo)
    {
        radio.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 keep the returned text in lastBad7Html. Other codes are ignored.
        switch(i)
        {
        case -1: 
        case -3: 
            radio.lastBad7Html = s;
            break;
        }
    }
}
