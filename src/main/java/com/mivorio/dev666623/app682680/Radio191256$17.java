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
        Radio191256.access$5200(outer);
        Radio191256.access$5400(outer);
        outer.trackInfoTitle = val$item.title;
        outer.trackInfoSong = "";
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoComment = "";
        outer.trackInfoDescription = val$item.description;
        Radio191256.access$5000(outer);
        outer.trackInfoAvailable = true;
        outer.showDialog(2);
    }
}
