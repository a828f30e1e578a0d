/*
 * Runnable holding one AudioItem for the outer Radio191263; running it rewrites every track info
 * field and then opens dialog 2.
 */
package com.mivorio.dev666623.app682680;

/**
 * Shows the track info dialog with only what is present in the audio item.
 */
final class Radio191263$17 implements Runnable {
    final Radio191263 this$0;
    final AudioItem val$audioItem;

    Radio191263$17(Radio191263 paramRadio191263, AudioItem paramItem) {
        this$0 = paramRadio191263;
        val$audioItem = paramItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio191263.access$5200(this.this$0);
        // Unlike the TrackInfo callback, this calls access$5400 before the fields are set rather
        // than after them.
        Radio191263.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // These fields are set to empty strings, so values left from an earlier track are never
        // shown.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Radio191263.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
