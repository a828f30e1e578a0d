/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191239$18 implements Runnable {

	final Radio191239 radio;
	
	Radio191239$18(Radio191239 _radio) {
		radio = _radio;
	}

	@Override
	public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
