package com.mivorio.dev666623.app682680;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast that the track info could not be read.
 */
final class ShowInfoRunnable implements Runnable {

	ShowInfoRunnable(Radio191253 radio191253, AudioItem item) {
		owner = radio191253;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		Toast.makeText(owner, R.string.get_podcast_info_error, Toast.LENGTH_LONG).show();
	}

	final Radio191253 owner;
	final AudioItem item;
}
