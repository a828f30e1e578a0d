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
        Radio191256.access$5200(outer);
        outer.trackInfoTitle = val$item.title;
        if(trackinfo != null)
        {
            outer.trackInfoSong = trackinfo.song;
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
        } else
        {
            outer.trackInfoSong = "";
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoDescription = val$item.description;
        Radio191256.access$5000(outer);
        outer.trackInfoAvailable = true;
        Radio191256.access$5400(outer);
        outer.showDialog(2);
    }
}
