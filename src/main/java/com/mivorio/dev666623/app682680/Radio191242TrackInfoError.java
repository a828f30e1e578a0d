/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched; it
 * changes no other state.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191242TrackInfoError implements Runnable {

	private final Radio191242 radio;

	Radio191242TrackInfoError(final Radio191242 station)
		{this.radio = station;}

	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
