/*
 * Shows dialog 2 for an AudioItem using only its title and description, after removing dialog 3
 * and blanking the other info fields.
 */
package com.mivorio.dev666623.app682680;

	final class Radio191252$17 implements Runnable {
		final AudioItem item;
		final Radio191252 activity;

		Radio191252$17(final Radio191252 radio, final AudioItem item) {
			this.activity = radio;
			this.item = item;
		}

		@Override
		public final void run() {
			activity.removeDialog(3);
			Radio191252.access$5200(activity);
			// Unlike Radio191252$16, access$5400 runs here before the fields are set.
			Radio191252.access$5400(activity);
			activity.infoTitle = item.title;
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
			activity.infoShoutcast = "";
			activity.infoDescription = item.description;
			Radio191252.access$5000(activity);
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}
