/*
 * Closes dialog 3 and clears the pending task. It then fills the radio's track-info fields from
 * the tag data, falling back to the item's title and description, and opens dialog 2 scrolled to
 * the top.
 */
package com.mivorio.dev666623.app682680;

final class Radio191239$16 implements TrackInfoCallback {
	
	final Radio191239 radio;
	final AudioItem item;
	
	Radio191239$16(Radio191239 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.trackInfoTitle = item.title;
    // With no tag data, the artist, album and year are set to empty strings so that values from an
    // earlier track are not shown.
    if (trackInfo != null) {
      // An empty tag title keeps the item title.
      if (trackInfo.title != null && trackInfo.title.length() > 0) {
        radio.trackInfoTitle = trackInfo.title;
      }
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.trackInfoItem = null;
    radio.showDialog(2);
  }

}
