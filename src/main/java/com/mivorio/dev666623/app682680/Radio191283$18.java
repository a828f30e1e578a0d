/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191283$18 implements Runnable {
	final Radio191283 this$0;

	Radio191283$18(Radio191283 radio) {
		this.this$0 = radio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
