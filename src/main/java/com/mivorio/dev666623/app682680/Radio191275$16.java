/*
 * Callback for one AudioItem that, when track info arrives, removes dialog 3, fills the trackInfo
 * fields of Radio191275 and shows dialog 2.
 */
package com.mivorio.dev666623.app682680;

final class Radio191275$16 implements TrackInfoCallback
{
    final Radio191275 this$0;
    final AudioItem item;

     Radio191275$16(Radio191275 radio191275, AudioItem audioitem)
    {
        this.this$0 = radio191275;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Radio191275.access$5200(this$0);
        this$0.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings;
        // title and description always come from the item, and trackInfoShoutcast is always
        // cleared.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.item.description;
        Radio191275.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio191275.access$5400(this$0);
        this$0.showDialog(2);
    }
}
