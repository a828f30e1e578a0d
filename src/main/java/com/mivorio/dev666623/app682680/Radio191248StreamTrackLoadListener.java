/*
 * Forwards a loaded track, with the item it was requested for, to the owner's showTrackInfo. Error
 * types -3 and -1 keep the passed string in lastBad7Html; any other type is ignored.
 */
package com.mivorio.dev666623.app682680;

final class Radio191248StreamTrackLoadListener implements StreamInfoTask.TrackLoadListener {
    Radio191248StreamTrackLoadListener(Radio191248 Radio191248, AudioItem audioItem) {
        radio = Radio191248;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String s, int errorType) {
        if (errorType == -3 || errorType == -1) {
            radio.lastBad7Html = s;
        }
    }

    final Radio191248 radio;
    final AudioItem item;
}
