/*
 * Removes dialog 3 on the radio, then shows a long toast built from the unable_to_get_track_info
 * string resource.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191289$18 implements Runnable
{
    final Radio191289 radio;

	Radio191289$18(Radio191289 radio)
	{
	    this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
