/*
 * Shows dialog 2 for the captured AudioItem with only its title and description, clearing artist,
 * album, year and shoutcast; these are the steps of Radio191269$16 with no track info, except that
 * access$5400 runs before the fields are set.
 */
package com.mivorio.dev666623.app682680;

final class Radio191269$17 implements Runnable {
    final /* synthetic */ Radio191269 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio191269$17(Radio191269 radio191269, AudioItem audioItem) {
        this.this$0 = radio191269;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio191269.access$5200(this.this$0);
        Radio191269.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio191269.access$5000(this.this$0);
        // All fields are in place before showDialog(2) runs.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
