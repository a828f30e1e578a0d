/*
 * Closes dialog 3 and shows dialog 2 with only the captured item's title and description.
 */
package com.mivorio.dev666623.app682680;

final class Radio191259$17 implements Runnable
{
	final Radio191259 this$0;
	final AudioItem val$item;

	Radio191259$17(Radio191259 radio, AudioItem item)
	{
		this$0 = radio;
		val$item = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Radio191259.access$5200(this$0);
		Radio191259.access$5400(this$0);
		this$0.infoName = val$item.title;
		// Does the same as the null-result branch of the track-info callback, with no track
		// details looked up.
		this$0.infoTitle = "";
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoDescription = val$item.description;
		Radio191259.access$5000(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
