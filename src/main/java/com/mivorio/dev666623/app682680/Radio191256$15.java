/*
 * Listener that passes a loaded track to the outer activity's showTrackInfo together with the
 * captured item, and stores the error text as lastBadHtml for error codes -3 and -1.
 */
package com.mivorio.dev666623.app682680;

final class Radio191256$15 implements StreamInfoTask.TrackLoadListener {
    final Radio191256 outer;
    final AudioItem val$item;

    Radio191256$15(Radio191256 radio, AudioItem item)
    {
        outer = radio;
        val$item = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackinfo2)
    {
        outer.showTrackInfo(val$item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the response
        if(i == -3 || i == -1)
            outer.lastBadHtml = s;
    }
}
