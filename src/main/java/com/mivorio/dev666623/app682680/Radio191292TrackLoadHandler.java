/*
 * Hands a stream-status result for one AudioItem to showTrackInfo. onError stores its first
 * argument, which StreamInfoTask fills with the stream URL, in lastBadHtml only for codes -3 and
 * -1.
 */
package com.mivorio.dev666623.app682680;

final class Radio191292TrackLoadHandler
implements StreamInfoTask.TrackLoadListener {
    final Radio191292 radio;
    final AudioItem item;

    Radio191292TrackLoadHandler(Radio191292 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    public final void onTrackLoaded(TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    public final void onError(String html, int errorCode) {
        if (errorCode != -3 && errorCode != -1) return;
        radio.lastBadHtml = html;
    }
}
