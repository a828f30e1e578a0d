package com.mivorio.dev666623.app682680;

/**
 * Used when no tags are available for the item the lookup was started for.
 */
final class Radio191292TrackInfoFallback
implements Runnable {
    final Radio191292 radio;
    final AudioItem item;

    Radio191292TrackInfoFallback(Radio191292 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    /**
     * Same result as a null track-info callback: dialog 2 shows only the item's own title and
     * description. When dialog 2 is already showing, only dialog 3 is dismissed.
     */
    public final void run() {
        this.radio.removeDialog(3);
        // Task and item are cleared before the showingTrackInfo check, so they are cleared even
        // when nothing else changes.
        this.radio.pendingTask = null;
        this.radio.pendingTrackItem = null;
        if (this.radio.showingTrackInfo) return;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
