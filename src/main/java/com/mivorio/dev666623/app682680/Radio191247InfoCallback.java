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
        outer.fetchTask = null;
        outer.trackInfoTitle = item.title;
        // A null info still shows the dialog, with empty title, artist and album instead of stale
        // values from an earlier track.
        if (info != null){
            // A tag title goes below the item title, after a blank line.
            if (info.title != null && info.title.length() > 0){
                String newlineChar = System.getProperty("line.separator");
                outer.trackInfoTitle = item.title + newlineChar + newlineChar + info.title;
            }
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.infoScrollY = 0;
        // Set only after all track fields are assigned, so code reading showingTrackInfo sees a complete
        // set.
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
