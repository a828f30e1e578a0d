package com.mivorio.dev666623.app682680;

final class Radio191247InfoCallback implements TrackInfoCallback{
    final Radio191247 outer;
    final AudioItem item;

    Radio191247InfoCallback(Radio191247 aRadio191247, AudioItem aAudioItem){
        outer = aRadio191247;
        item = aAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info){
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Radio191247.access$5200(outer);
        outer.trackName = item.name;
        // A null info still shows the dialog, with empty title, artist and album instead of stale
        // values from an earlier track.
        if (info != null){
            outer.trackTitle = info.title;
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
        } else
        {
            outer.trackTitle = "";
            outer.trackArtist = "";
            outer.trackAlbum = "";
        }
        outer.trackExtra = "";
        outer.trackUrl = item.url;
        Radio191247.access$5000(outer);
        // Set only after all track fields are assigned, so code reading infoLoaded sees a complete
        // set.
        outer.infoLoaded = true;
        Radio191247.access$5400(outer);
        outer.showDialog(2);
    }
}
