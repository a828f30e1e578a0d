/*
 * Callback that fills the outer Radio191263's track info fields from a looked-up TrackInfo and the
 * captured AudioItem, then shows dialog 2.
 */
package com.mivorio.dev666623.app682680;

final class Radio191263$16 implements TrackInfoCallback {
    final Radio191263 this$0;
    final AudioItem val$audioItem;

    Radio191263$16(Radio191263 paramRadio191263, AudioItem paramItem) {
        this$0 = paramRadio191263;
        val$audioItem = paramItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        // Dialog 3 is removed before any field is set, so it is gone by the time dialog 2 opens.
        this.this$0.removeDialog(3);
        Radio191263.access$5200(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // A null result still shows the dialog, with artist, album and year left blank; title and
        // description always come from the audio item.
        if (paramTrackInfo != null) {
            this.this$0.trackInfoArtist = paramTrackInfo.artist;
            this.this$0.trackInfoAlbum = paramTrackInfo.album;
            this.this$0.trackInfoYear = paramTrackInfo.year;
            // The Shoutcast field is emptied in both branches.
            this.this$0.trackInfoShoutcast = "";
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
            this.this$0.trackInfoShoutcast = "";
        }
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Radio191263.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio191263.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
