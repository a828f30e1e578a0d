/*
 * Receives a track-info lookup for one AudioItem. It removes dialog 3 and fills the activity's
 * info fields from the item and the TrackInfo, then shows dialog 2.
 */
package com.mivorio.dev666623.app682680;

	final class Radio191252$16 implements TrackInfoCallback {
		final AudioItem item;
		final Radio191252 activity;

		Radio191252$16(final Radio191252 radio, AudioItem item) {
			this.activity = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			activity.removeDialog(3);
			Radio191252.access$5200(activity);
			activity.infoTitle = item.title;
			// A null TrackInfo still shows the dialog, with artist, album and year blank and only
			// the item's title and description filled in.
			if(trackInfo != null) {
				activity.infoArtist = trackInfo.artist;
				activity.infoAlbum = trackInfo.album;
				activity.infoYear = trackInfo.year;
			} else {
				activity.infoArtist = "";
				activity.infoAlbum = "";
				activity.infoYear = "";
			}
			activity.infoShoutcast = "";
			activity.infoDescription = item.description;
			Radio191252.access$5000(activity);
			activity.showingTrackInfo = true;
			Radio191252.access$5400(activity);
			activity.showDialog(2);
		}
	}
