/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description, leaving the
 * artist, album, year and trackInfoShoutcast fields empty.
 */
package com.mivorio.dev666623.app682680;

final class Radio191275$17 implements Runnable
{
    final Radio191275 this$0;
    final AudioItem item;

     Radio191275$17(Radio191275 radio191275, AudioItem audioitem)
    {
        this.this$0 = radio191275;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio191275.access$5200(this$0);
        // Unlike the TrackInfoCallback version, access$5400 is called here before the fields are
        // filled.
        Radio191275.access$5400(this$0);
        this$0.trackInfoTitle = this.item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.item.description;
        Radio191275.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
