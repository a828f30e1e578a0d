/*
 * Runnable that fills the activity's track-info fields from the item alone when no looked-up
 * details exist: artist, album, year and shoutcast become empty strings, and dialog 3 is replaced
 * by dialog 2.
 */
package com.mivorio.dev666623.app682680;

final class NoTrackInfoRunnable implements Runnable {

    final Radio191258 activity;
    final AudioItem item;
    
    NoTrackInfoRunnable(Radio191258 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        // Both references are cleared before showDialog(2), so the activity holds no outstanding
        // lookup task or track while dialog 2 is built.
        activity.infoTask = null;
        activity.pendingTrack = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
    
}
