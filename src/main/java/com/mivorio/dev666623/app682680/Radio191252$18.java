/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

	final class Radio191252$18 implements Runnable {
		final Radio191252 activity;

		Radio191252$18(final Radio191252 radio) {
			this.activity = radio;
		}

		@Override
		public final void run() {
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
