package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191278TrackInfoErrorRunnable implements Runnable {
	final Radio191278 radio;

	
	Radio191278TrackInfoErrorRunnable(Radio191278 radio) {
		this.radio = radio;
	}


	@Override
	public final void run() {
		// Closes dialog 3, then reports the failure in a long toast.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
