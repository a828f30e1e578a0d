/*
 * Runnable that closes dialog 3 and shows dialog 2 with only the captured item's title and
 * description, blanking year, artist, album and the remaining track field.
 */
package com.mivorio.dev666623.app682680;

final class Radio191256$17 implements Runnable {
    final Radio191256 outer;
    final AudioItem val$item;

    Radio191256$17(Radio191256 radio, AudioItem item)
    {
        outer = radio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackTitle = val$item.title;
        outer.trackYear = "";
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackShoutcast = "";
        outer.trackDescription = val$item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
