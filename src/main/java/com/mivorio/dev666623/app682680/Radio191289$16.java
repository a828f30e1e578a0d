package com.mivorio.dev666623.app682680;

/**
 * Fills the track-info fields from the result for one item, then shows dialog 2.
 */
final class Radio191289$16 implements TrackInfoCallback
{
	final private AudioItem item;
    final Radio191289 radio;

	Radio191289$16(Radio191289 radio, AudioItem item)
	{
	    this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		// Dialog 3 is removed before dialog 2 is shown, so the two are never up together.
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.trackInfoTitle = item.title;
		if (result != null)
		{
			// An empty tag title falls back to the item title.
			radio.trackInfoTitle = (result.title != null && result.title.length() > 0)
					? result.title : item.title;
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		}
		else
		{
			// Empty strings rather than null are set when no result arrives.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
        radio.pendingTrack = null;
        radio.showDialog(2);
	}
}
