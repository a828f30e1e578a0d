/*
 * Passes a stream-status result for one AudioItem to showTrackInfo. It keeps the onError argument
 * in lastBadHtml for codes -1 and -3 only, so a cancelled lookup (-2) changes nothing.
 */
package com.mivorio.dev666623.app682680;

final class Radio191284TrackInfoResultListener
implements StreamInfoTask.TrackLoadListener {

    Radio191284TrackInfoResultListener(Radio191284 radio, AudioItem trackInfoAudioItem) {
        this.radio = radio;
        this.item = trackInfoAudioItem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String body, int errorCode) {
        switch (errorCode) {
        case -3:
        case -1:
            radio.lastBadHtml = body;
            break;
        }
    }

    final Radio191284 radio;
    final AudioItem item;
}
