/*
 * Runnable that shows dialog 2 with only the item's own title and description, blanking artist,
 * album, year and shoutcast, after dismissing dialog 3 and clearing the task and pending item.
 */
package com.mivorio.dev666623.app682680;

final class RadioRunnable17 implements Runnable {
	
		private final Radio191277 radio;
		private final AudioItem item;
		
		RadioRunnable17(final Radio191277 radio,
						final AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}
		
		@Override
		public final void run() {
			radio.removeDialog(3);
			
			radio.trackInfoTask = null;
			radio.pendingTrackItem = null;

			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.trackInfoScrollY = 0;

			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}
	}
