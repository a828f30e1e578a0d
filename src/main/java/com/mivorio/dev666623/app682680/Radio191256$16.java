/*
 * Callback that closes dialog 3, clears the pending task and fills the outer activity's track
 * fields from the captured item and the returned info, then opens dialog 2.
 */
package com.mivorio.dev666623.app682680;

final class Radio191256$16 implements TrackInfoCallback {
    final Radio191256 outer;
    final AudioItem val$item;

    Radio191256$16(Radio191256 radio, AudioItem item)
    {
        outer = radio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackTitle = val$item.title;
        if(trackinfo != null)
        {
            outer.trackYear = trackinfo.year;
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
        } else
        {
            outer.trackYear = "";
            outer.trackArtist = "";
            outer.trackAlbum = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = val$item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoItem = null;
        outer.showDialog(2);
    }
}
