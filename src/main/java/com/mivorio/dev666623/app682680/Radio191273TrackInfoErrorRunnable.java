/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying track info could
 * not be fetched.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191273TrackInfoErrorRunnable implements Runnable {
	final Radio191273 radio;

Radio191273TrackInfoErrorRunnable(Radio191273 radio) {
	this.radio = radio;
}

@Override
public final void run() {
	radio.removeDialog(3);
	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
