/*
 * Passes a loaded TrackInfo2 for the item to the activity's showTrackInfo. On an error with code
 * -3 or -1 it keeps the error string in lastBadHtml, and it ignores every other code.
 */
package com.mivorio.dev666623.app682680;

final class Radio191244TrackLoadListener implements
        StreamInfoTask.TrackLoadListener {
    
    final Radio191244 radio;
    final AudioItem item;

    Radio191244TrackLoadListener(Radio191244 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackInfo2) {
        radio.showTrackInfo(item, trackInfo2);            
    }

    @Override
    public final void onError(String s, int code) {
        if (code != -3 && code != -1) {
            return;
        }
        radio.lastBadHtml = s;
    }
}
