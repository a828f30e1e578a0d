package com.mivorio.dev666623.app682680;

final class Radio191292TrackInfoHandler
implements TrackInfoCallback {
    final Radio191292 radio;
    final AudioItem item;

    Radio191292TrackInfoHandler(Radio191292 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    /**
     * Dismisses dialog 3 and shows dialog 2 with the item's title and description; a non-empty tag
     * title replaces the item's title. When trackInfo is null, artist, album and year are cleared
     * to empty strings.
     */
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        // The finished task is cleared, so a later cancel finds nothing to stop.
        this.radio.pendingTask = null;
        // Set first so the title is the item's when trackInfo is null.
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoTitle = trackInfo.title != null && trackInfo.title.length() > 0
                    ? trackInfo.title : this.item.title;
            // Tags are copied as they are; a missing tag stays null.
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
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        // The pending item is cleared just before the dialog shows.
        this.radio.pendingTrackItem = null;
        this.radio.showDialog(2);
    }
}
