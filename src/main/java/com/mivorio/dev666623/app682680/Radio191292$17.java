package com.mivorio.dev666623.app682680;

final class TrackInfoFallback
implements Runnable {
    final Radio191292 radio;
    final AudioItem item;

    TrackInfoFallback(Radio191292 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    /**
     * Same result as a null track-info callback: dialog 2 shows only the item's own title and
     * description.
     */
    public final void run() {
        this.radio.removeDialog(3);
        Radio191292.resetTrackInfo(this.radio);
        Radio191292.startTrackInfoRefresh(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio191292.updateTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
