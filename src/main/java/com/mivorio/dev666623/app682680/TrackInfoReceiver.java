/*
 * Callback that turns a track-info result into the activity's track-info fields and shows dialog 2
 * in place of dialog 3. Title and description always come from the item, shoutcast is always
 * empty, and artist, album and year come from the result.
 */
package com.mivorio.dev666623.app682680;

final class TrackInfoReceiver implements TrackInfoCallback {

    final Radio191258 activity;
    final AudioItem item;
    
    TrackInfoReceiver(Radio191258 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result is handled like NoTrackInfoRunnable: the three looked-up fields become
        // empty strings instead of null.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrack = null;
        activity.showDialog(2);
    }
    
}
