package com.mivorio.dev666623.app682680;

final class TrackInfoHandler
implements TrackInfoCallback {
    final Radio191292 radio;
    final AudioItem item;

    TrackInfoHandler(Radio191292 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    /**
     * Dismisses dialog 3 and shows dialog 2 with the item's title and description. When trackInfo
     * is null, artist, album and year are cleared to empty strings.
     */
    public final void onInfoLoaded(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio191292.resetTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio191292.updateTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        Radio191292.startTrackInfoRefresh(this.radio);
        this.radio.showDialog(2);
    }
}
