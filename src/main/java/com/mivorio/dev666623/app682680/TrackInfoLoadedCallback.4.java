/*
 * Callback that closes dialog 3 and fills the owner's track-info fields, taking artist, album and
 * year from the fetched TrackInfo and the title and description from the item, before opening
 * dialog 2.
 */
package com.mivorio.dev666623.app682680;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem item;
    private final Radio191262 owner;
    
    TrackInfoLoadedCallback(Radio191262 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Radio191262.access$5200(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with those three fields empty.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio191262.access$5000(owner);
        owner.showingTrackInfo = true;
        // Unlike the runnable, which calls this before any field is set, this is called after all
        // the fields are set.
        Radio191262.access$5400(owner);
        owner.showDialog(2);
    }
}
