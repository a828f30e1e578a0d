/*
 * Listener that waits for a track load on one captured AudioItem: a loaded TrackInfo2 goes with
 * that item to a static helper on the outer Radio191263.
 */
package com.mivorio.dev666623.app682680;

final class Radio191263$15 implements StreamInfoTask.TrackLoadListener {
    final Radio191263 this$0;
    final AudioItem val$audioItem;

    Radio191263$15(Radio191263 paramRadio191263, AudioItem paramItem) {
        this$0 = paramRadio191263;
        val$audioItem = paramItem;
    }

    @Override
    public final void onError(String paramURL, int paramException) {
        // Only error codes -1 and -3 record the URL in lastHtml; every other code is ignored.
        if ((paramException == -3) || (paramException == -1)) {
            this.this$0.lastHtml = paramURL;
        }
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 paramTrackInfo) {
        Radio191263.access$3100(this.this$0, this.val$audioItem, paramTrackInfo);
    }
}
