/*
 * Track-load listener for one AudioItem: a loaded TrackInfo2 is passed with the item to
 * showTrackInfo on the held Radio191276, and error HTML is kept in lastBadHtml only for statuses
 * -3 and -1.
 */
package com.mivorio.dev666623.app682680;

final class Radio191276$15 implements StreamInfoTask.TrackLoadListener {

    Radio191276$15(final Radio191276 tf, final AudioItem ai) {
        this.tf = tf;
        this.ai = ai;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackInfo) {
        tf.showTrackInfo(ai, trackInfo);
    }

    @Override
    public final void onError(String htmlCode, int errorStatus) {
        if (errorStatus == -3) {
            // save the error html
            tf.lastBadHtml = htmlCode;
        }
        else if (errorStatus == -1) {
            tf.lastBadHtml = htmlCode;
        }
    }

    private final Radio191276 tf;
    private final AudioItem ai;
}
