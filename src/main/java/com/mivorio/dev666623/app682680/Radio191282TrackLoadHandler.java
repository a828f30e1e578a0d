/*
 * Forwards a stream-status lookup for one AudioItem to the radio. On failure StreamInfoTask calls
 * onError first, then onTrackLoaded with TrackInfo2.empty(), so lastBadHtml is set before
 * showTrackInfo runs.
 */
package com.mivorio.dev666623.app682680;

final class Radio191282TrackLoadHandler implements StreamInfoTask.TrackLoadListener
{
    final Radio191282 radio;
    final AudioItem item;

    Radio191282TrackLoadHandler(Radio191282 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 info)
    {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int code)
    {
        switch(code)
        {
            case -3:
            case -1:
                this.radio.lastBadHtml = html;
            default:
        }
    }
}
