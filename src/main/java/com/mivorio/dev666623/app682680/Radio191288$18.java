/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast
 * over the radio activity.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191288$18 implements Runnable {
	final Radio191288 radio;

	Radio191288$18(Radio191288 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
