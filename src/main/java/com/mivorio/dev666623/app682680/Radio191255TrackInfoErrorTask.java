package com.mivorio.dev666623.app682680;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user with a long toast that track info could not be fetched.
 */
final class Radio191255TrackInfoErrorTask implements Runnable {
	
	final Radio191255 radio;

	Radio191255TrackInfoErrorTask(Radio191255 owner) { 
    	this.radio = owner;
    }

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}  
   		
}
