/*
 * Shows the track-info dialog from the audio item alone. It removes dialog 3 and clears the info
 * task, takes the title and description from the item, sets artist, album, year and shoutcast to
 * empty strings, and then opens dialog 2.
 */
package com.mivorio.dev666623.app682680;

final class Radio191289$17 implements Runnable
{
	final private AudioItem item;
    final Radio191289 radio;

	Radio191289$17(Radio191289 radio, AudioItem item)
	{
	    this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.infoTask = null;
		// Unlike Radio191289$16, the pending track is cleared here before the fields are set.
		radio.pendingTrack = null;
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
