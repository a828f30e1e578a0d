package com.mivorio.dev666623.app682680;

import android.widget.Toast;

/**
 * Run when no track is pending for track info: removes dialog 3 and shows a long toast instead.
 */
final class ErrorToastRunnable implements Runnable {

	ErrorToastRunnable(Radio191253 radio191253) {
		owner = radio191253;	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast toast = Toast.makeText(owner, R.string.get_podcast_info_no_file, Toast.LENGTH_LONG);
		toast.show();
	}

	final Radio191253 owner;
}
