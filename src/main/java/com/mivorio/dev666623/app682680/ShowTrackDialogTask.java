/*
 * Opens the track-info dialog for an item without any looked-up details: it removes dialog 3,
 * shows the item's title and description, clears the artist, album, year and shoutcast fields,
 * then shows dialog 2.
 */
package com.mivorio.dev666623.app682680;

final class ShowTrackDialogTask implements Runnable {
	final Radio191274 radio;
	final AudioItem item;

	ShowTrackDialogTask(Radio191274 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    @Override
    public void run() {
        radio.removeDialog(3);
        radio.ensureTrackInfoSize();
        radio.showCancelAutoPlayDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;
        radio.getShowTrackInfoItems();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
 }
