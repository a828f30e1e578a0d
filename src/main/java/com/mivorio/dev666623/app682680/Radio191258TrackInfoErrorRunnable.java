/*
 * Closes dialog 3, then shows a long toast saying track info could not be got. No task or item
 * field is reset.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191258TrackInfoErrorRunnable implements Runnable {

    final Radio191258 activity;
    
    Radio191258TrackInfoErrorRunnable(Radio191258 radioActivity) {
		activity = radioActivity;
	}

	@Override
	public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
    
}
