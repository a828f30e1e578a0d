/*
 * Fills the activity's track info from the next item alone: it drops the pending lookup, copies
 * the title and description, blanks the other fields, resets the scroll, and shows dialog 2 after
 * removing dialog 3.
 */
package com.mivorio.dev666623.app682680;

final class TrackInfoFallbackRunnable implements Runnable {
    final Radio191250 activity;
    final AudioItem nextItem;

    TrackInfoFallbackRunnable(Radio191250 radio191250, AudioItem audioitem) {
        activity = radio191250;
        nextItem = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = nextItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = nextItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
