package com.mivorio.dev666623.app682680;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a long toast that track info could not be fetched.
 */
final class Radio191251TrackInfoErrorToast implements Runnable {
	final Radio191251 owner;

	Radio191251TrackInfoErrorToast(Radio191251 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
