/*
 * Receives the result of a track-info lookup for one item. A loaded track is passed to
 * showTrackInfo. Any error clears the pending lookup, closes dialog 3 and shows a toast naming the
 * item.
 */
package com.mivorio.dev666623.app682680;

final class Radio191260$15 implements StreamInfoTask.TrackLoadListener {
    final Radio191260 radio;
    final AudioItem item;

    Radio191260$15(Radio191260 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int i) {
        // Only codes -1 and -3 keep the returned html in lastBadHtml.
        if (i == -1 || i == -3) {
            this.radio.lastBadHtml = html;
        }
        // Every error, a cancel (-2) too, ends the lookup with a toast.
        this.radio.pendingTask = null;
        this.radio.pendingItem = null;
        this.radio.removeDialog(3);
        this.radio.showToast(this.radio.getString(R.string.unable_to_get_track_info, this.item.title));
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 item) {
        this.radio.showTrackInfo(this.item, item);
    }
}
