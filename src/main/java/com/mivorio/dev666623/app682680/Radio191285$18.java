/*
 * Drops dialog 3 and tells the user track info could not be fetched.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191285$18 implements Runnable {
	final Radio191285 outer;

	Radio191285$18(Radio191285 radio) {
		outer = radio;

	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
