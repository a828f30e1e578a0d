package com.mivorio.dev666623.app682680;

import android.widget.Toast;

/**
 * Run when track info cannot be fetched: removes dialog 3 and shows a long toast instead.
 */
final class ErrorToastRunnable implements Runnable {

	ErrorToastRunnable(Radio191253 radio191253) {
		owner = radio191253;	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}

	final Radio191253 owner;
}
