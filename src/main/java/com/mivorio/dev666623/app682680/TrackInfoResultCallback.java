/*
 * Fills the activity's track info from a lookup result for the given item and shows dialog 2 after
 * removing dialog 3; title and description always come from the item, while artist, album and year
 * come from the result.
 */
package com.mivorio.dev666623.app682680;

final class TrackInfoResultCallback
implements TrackInfoCallback {
    private final Radio191280 activity;
    private final AudioItem item;

    TrackInfoResultCallback(Radio191280 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year empty rather than null.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        // Here the lookup is stopped only after the view is refreshed, just before the dialog
        // opens.
        this.activity.stopTrackInfoLookup();
        this.activity.showDialog(2);
    }
}
