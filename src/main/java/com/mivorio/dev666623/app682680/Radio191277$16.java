/*
 * Callback that turns a track info result into the radio's trackInfo fields: it dismisses dialog
 * 3, clears the task and pending item, fills title, artist, album and year from the result or
 * blanks them when the result is null, then shows dialog 2.
 */
package com.mivorio.dev666623.app682680;

final class TrackInfoCallback16 implements TrackInfoCallback {
	
		private final Radio191277 radio;
		private final AudioItem item;
		
		TrackInfoCallback16(final Radio191277 radio,
							final AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			radio.removeDialog(3);
			
			radio.trackInfoTask = null;
			radio.trackInfoTitle = item.title;
			if (trackInfo != null) {
				// A tag title is appended to the title after a blank line when one is present.
				if (trackInfo.title != null && trackInfo.title.length() > 0) {
					// Uses the platform line separator, so on Android a title "Song" with tag
					// title "Live" becomes "Song\n\nLive".
					String crlf = System.getProperty("line.separator");
					radio.trackInfoTitle = item.title + crlf + crlf + trackInfo.title;
				}
				radio.trackInfoArtist = trackInfo.artist;
				radio.trackInfoAlbum = trackInfo.album;
				radio.trackInfoYear = trackInfo.year;
			}
			else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.trackInfoScrollY = 0;

			radio.showingTrackInfo = true;
			radio.pendingTrackItem = null;
			radio.showDialog(2);
		}
	}
