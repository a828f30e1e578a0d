/*
 * Closes dialog 3 and shows a long toast saying track info could not be got. It clears no other
 * owner state.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191245TrackInfoErrorTask implements Runnable {
	final Radio191245 radio;
	Radio191245TrackInfoErrorTask(final Radio191245 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
