package com.mivorio.dev666623.app682680;

/**
 * Binds one queue item to the activity so a track lookup result is shown for the item it was
 * started for.
 */
final class Radio191250TrackLoadHandler implements StreamInfoTask.TrackLoadListener {
    final Radio191250 activity;
    final AudioItem nextItem;

    Radio191250TrackLoadHandler(Radio191250 radio191250, AudioItem audioitem) {
        activity = radio191250;
        nextItem = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackinfo2) {
        // The result always goes with the item bound at construction, and no pending-item check is
        // made here.
        activity.showTrackInfo(nextItem, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the stream URL in lastBadHtml; other errors are ignored.
        if (i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
