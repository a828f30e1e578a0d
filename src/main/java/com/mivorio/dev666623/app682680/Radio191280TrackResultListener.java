/*
 * Passes loaded track info for the item to the activity's showTrackInfo, and on error records the
 * URL as lastBadUrl only for codes -3 and -1, ignoring all other codes.
 */
package com.mivorio.dev666623.app682680;

final class Radio191280TrackResultListener
implements TrackInfoLoader.TrackLoadListener {
    private final Radio191280 activity;
    private final AudioItem item;

    Radio191280TrackResultListener(Radio191280 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo2) {
        this.activity.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == -3 || code == -1) {
            this.activity.lastBadUrl = url;
        }
    }
}
