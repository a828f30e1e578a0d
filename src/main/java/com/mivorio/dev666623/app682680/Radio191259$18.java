/*
 * Closes dialog 3 and reports, in a long toast, that track info could not be fetched.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191259$18 implements Runnable
{
	final Radio191259 this$0;

	Radio191259$18(Radio191259 radio)
	{
		this$0 = radio;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
