/*
 * Passes loaded stream metadata for one AudioItem to the outer activity's showTrackInfo. On error
 * code -1 or -3 it records the failing URL in lastBadHtml, and ignores any other code.
 */
package com.mivorio.dev666623.app682680;

final class Radio191247TrackLoadListener implements StreamInfoTask.TrackLoadListener {
    final Radio191247 outer;
    final AudioItem item;

    Radio191247TrackLoadListener(Radio191247 radio191247, AudioItem item) {
        outer = radio191247;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        if (errorCode == -3 || errorCode == -1)
            outer.lastBadHtml = url;
    }

}
