/*
 * Shows an item's own title and description in dialog 2 with no looked-up details: it removes
 * dialog 3, stops any running lookup, blanks the artist, album, year and shoutcast fields and
 * refreshes the view before marking track info as shown.
 */
package com.mivorio.dev666623.app682680;

final class Radio191280ShowTrackInfoRunnable
implements Runnable {
    private final Radio191280 activity;
    private final AudioItem item;

    Radio191280ShowTrackInfoRunnable(Radio191280 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.stopTrackInfoLookup();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
