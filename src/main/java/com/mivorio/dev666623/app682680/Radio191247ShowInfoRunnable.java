/*
 * Fills the outer activity's track-info fields from the AudioItem alone, blanking artist, album,
 * year and Shoutcast, and clears the pending fetch state. It then closes dialog 3 and shows dialog
 * 2.
 */
package com.mivorio.dev666623.app682680;

final class Radio191247ShowInfoRunnable implements Runnable{
    final Radio191247 outer;
    final AudioItem item;

    Radio191247ShowInfoRunnable(Radio191247 aRadio191247, AudioItem aAudioItem){
        outer = aRadio191247;
        item = aAudioItem;
    }

    @Override
    public final void run(){
        outer.removeDialog(3);
        outer.fetchTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.infoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
