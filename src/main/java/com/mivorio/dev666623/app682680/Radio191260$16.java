package com.mivorio.dev666623.app682680;

/**
 * Fills the track-info fields from the loaded info and shows dialog 2 in place of dialog 3; a
 * failed read (no info) shows a toast instead.
 */
final class Radio191260$16 implements TrackInfoCallback {
    final      Radio191260 radio;
    final AudioItem item;

    Radio191260$16(Radio191260 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.trackInfoTitle = this.item.title;
        if (info != null) {
            // When there is a tag title, it follows the item title after one blank line, for
            // example "Item\n\nTitle".
            if (info.title != null && info.title.length() > 0) {
                String line = System.getProperty("line.separator");
                this.radio.trackInfoTitle = this.item.title + line + line + info.title;
            }
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.pendingItem = null;
            this.radio.showToast(this.radio.getString(R.string.unable_to_get_track_info, this.item.title));
            return;
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingItem = null;
        this.radio.showDialog(2);
    }
}
