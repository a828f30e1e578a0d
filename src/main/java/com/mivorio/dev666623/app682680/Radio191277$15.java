/*
 * Listener that passes a loaded track's info to radio.showTrackInfo for the item it was built
 * with, and on error keeps the returned html in radio.lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev666623.app682680;

	final class TrackLoadListener15 implements StreamInfoTask.TrackLoadListener 
	{
		private final Radio191277 radio;
		private final AudioItem item;
		
		TrackLoadListener15(final Radio191277 radio,
							final AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}
		
		@Override
		public final void onTrackLoaded(final TrackInfo2 trackInfo) {
			radio.showTrackInfo(item, trackInfo);
		}
		
		@Override
		public final void onError(final String html, final int error) {
			// Only these two error codes keep the returned text.
			switch (error) {
			case -3:
			case -1:
				radio.lastBadHtml = html;
				break;
			default:
				break;
			}
		}
	}
