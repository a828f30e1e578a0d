/*
 * Forwards a finished stream-info lookup for one item to the activity's showTrackInfo; on error it
 * keeps the text in lastHtml, but only for status -3 or -1.
 */
package com.mivorio.dev666623.app682680;

import com.mivorio.dev666623.app682680.StreamInfoTask.TrackLoadListener;

final class RadioLoadListener implements TrackLoadListener {
    final Radio191281 radio;
    final AudioItem item;

    RadioLoadListener(Radio191281 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(final TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String text, int status) {
        if (status == -3
            || status == -1) {
            radio.lastHtml = text;
        }
    }
}
