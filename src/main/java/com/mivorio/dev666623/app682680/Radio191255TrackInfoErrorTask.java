package com.mivorio.dev666623.app682680;

import android.widget.Toast;

/**
 * Run when no track is pending for info: closes dialog 3 and tells the user with a long toast that
 * the track has no URL.
 */
final class Radio191255TrackInfoErrorTask implements Runnable {
	
	final Radio191255 radio;

	Radio191255TrackInfoErrorTask(Radio191255 owner) { 
    	this.radio = owner;
    }

	@Override
	public final void run() {
		// No task or pending-item field is cleared here; only the dialog is closed and the toast
		// shown.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.track_has_no_url, Toast.LENGTH_LONG).show();
	}  
   		
}
