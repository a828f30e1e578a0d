/*
 * Closes dialog 3 and shows a long toast that track info could not be got. pendingTask and
 * pendingTrackItem are left as they are.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191249TrackInfoErrorRunnable implements Runnable {
	final Radio191249 owner;

	Radio191249TrackInfoErrorRunnable(Radio191249 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
    	owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
