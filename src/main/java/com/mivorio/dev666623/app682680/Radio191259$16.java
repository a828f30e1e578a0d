/*
 * Takes a track-info result for one captured item, closes dialog 3, fills the outer object's info
 * fields from the item and result, then shows dialog 2.
 */
package com.mivorio.dev666623.app682680;

final class Radio191259$16 implements TrackInfoCallback
{
	final Radio191259 this$0;
	final AudioItem val$item;

	Radio191259$16(Radio191259 radio, AudioItem item)
	{
		this$0 = radio;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this$0.removeDialog(3);
		Radio191259.access$5200(this$0);
		this$0.infoName = val$item.title;
		if (info != null)
		{
			this$0.infoTitle = info.title;
			this$0.infoArtist = info.artist;
			this$0.infoAlbum = info.album;
		}
		else
		{
			// A null result blanks title, artist and album so values from an earlier track are not
			// shown.
			this$0.infoTitle = "";
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
		}
		this$0.infoYear = "";
		this$0.infoDescription = val$item.description;
		Radio191259.access$5000(this$0);
		this$0.showingTrackInfo = true;
		Radio191259.access$5400(this$0);
		this$0.showDialog(2);
	}
}
