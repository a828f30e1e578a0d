/*
 * Passes the outcome of a track-info lookup for one audio item to the radio: a loaded track is
 * shown for that item, and for error codes -3 and -1 the html returned with the error is stored as
 * the radio's last bad html.
 */
package com.mivorio.dev666623.app682680;

final class AudioItemCallback implements StreamInfoTask.TrackLoadListener {

    final Radio191290 radio;

    final AudioItem item;

    AudioItemCallback(final Radio191290 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(final TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = html;
        }
    }
}
