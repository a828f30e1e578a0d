/*
 * Fills the outer activity's track-info fields from the read tags, blanking artist, album and year
 * when none came back, then clears the pending state and shows dialog 2.
 */
package com.mivorio.dev666623.app682680;

final class Radio191285$16 implements TrackInfoCallback {
	final Radio191285 outer;
	final AudioItem item;

	Radio191285$16(Radio191285 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;

	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.pendingTask = null;
		// Set first so the plain item title stands when the tag title is missing or empty.
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			// A tag title goes two lines under the item's title.
			if (trackInfo.title != null && trackInfo.title.length() > 0) {
				final String lineSeparator = System.getProperty("line.separator");
				// Example: item "Show" with tag "Song" gives "Show", a blank line, then "Song".
				outer.trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.title;
			}
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
