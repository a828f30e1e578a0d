/*
 * Fills the Radio191269 track-info fields when track info arrives and then shows dialog 2. The
 * title and description always come from the captured AudioItem, while artist, album and year come
 * from the TrackInfo or are empty when it is null. Dialog 3 is removed first, and every field is
 * set before showDialog(2) runs.
 */
package com.mivorio.dev666623.app682680;

final class Radio191269$16 implements TrackInfoCallback {
    final /* synthetic */ Radio191269 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio191269$16(Radio191269 radio191269, AudioItem audioItem) {
        this.this$0 = radio191269;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        Radio191269.access$5200(this.this$0);
        Radio191269 radio191269 = this.this$0;
        radio191269.trackInfoTitle = this.val$item.title;
        // A null info is handled here, giving empty strings rather than nulls for these three
        // fields.
        if (info != null) {
            radio191269 = this.this$0;
            radio191269.trackInfoArtist = info.artist;
            radio191269.trackInfoAlbum = info.album;
            radio191269.trackInfoYear = info.year;
        } else {
            radio191269 = this.this$0;
            radio191269.trackInfoArtist = "";
            radio191269.trackInfoAlbum = "";
            radio191269.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both branches.
        radio191269.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio191269.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        // Unlike Radio191269$17, access$5400 runs only after the fields and showingTrackInfo are
        // set.
        Radio191269.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
