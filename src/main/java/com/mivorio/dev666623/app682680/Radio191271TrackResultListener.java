/*
 * Sends a TrackInfo2 result to the radio for display; on failure, keeps the returned HTML for some
 * result codes.
 */
package com.mivorio.dev666623.app682680;

final class Radio191271TrackResultListener implements DownloadTask.ResultListener {
    final Radio191271 radio;
    final AudioItem    audioItem;

    Radio191271TrackResultListener(Radio191271 radio, AudioItem audioItem) {
        this.radio      = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        radio.showTrackInfo(audioItem, trackInfo);
    }

    @Override
    public final void onError(String html, int resultCode) {
        switch (resultCode) {
            // Only codes -3 and -1 store the HTML in lastBadHtml; other codes leave any earlier
            // value in place.
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
