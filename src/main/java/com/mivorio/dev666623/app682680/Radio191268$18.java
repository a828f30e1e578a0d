/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191268$18 implements Runnable {
	final Radio191268 radio;
	Radio191268$18(Radio191268 this$0) {
		radio = this$0;
	}

	@Override
	public final void run(){
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
