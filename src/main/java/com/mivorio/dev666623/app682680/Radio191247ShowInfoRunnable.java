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
        Radio191247.access$5200(outer);
        Radio191247.access$5400(outer);
        outer.trackName = item.name;
        outer.trackTitle = "";
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackExtra = "";
        outer.trackUrl = item.url;
        Radio191247.access$5000(outer);
        outer.infoLoaded = true;
        outer.showDialog(2);
    }
}
