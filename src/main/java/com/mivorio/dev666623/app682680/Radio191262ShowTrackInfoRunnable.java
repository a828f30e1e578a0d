/*
 * Runnable that closes dialog 3, fills the owner's track-info fields from the item's title and
 * description with the other fields emptied, and opens dialog 2.
 */
package com.mivorio.dev666623.app682680;

final class Radio191262ShowTrackInfoRunnable implements Runnable {
    private final AudioItem item;
    private final Radio191262 owner;

    Radio191262ShowTrackInfoRunnable(Radio191262 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio191262.access$5200(owner);
        Radio191262.access$5400(owner);
        // Artist, album, year and shoutcast are cleared so values left from a previous track do
        // not show.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio191262.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
