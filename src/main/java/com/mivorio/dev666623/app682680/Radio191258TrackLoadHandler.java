/*
 * Relays the outcome of a track lookup for one item. A loaded track goes with that item to
 * showTrackInfo, and a failure may record the page text.
 */
package com.mivorio.dev666623.app682680;

final class Radio191258TrackLoadHandler implements StreamInfoTask.TrackLoadListener {
    
    final Radio191258 activity;
    final AudioItem item;
    
    Radio191258TrackLoadHandler(Radio191258 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int type) {
        // the page text is only kept for result codes -3 and -1
        if (type != -3 && type != -1) {
            // Any other code returns early and leaves lastBadHtml unchanged.
            return;
        }
        activity.lastBadHtml = html;
    }
    
}
