package com.mivorio.dev666623.app682680;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast that an error came while getting the item's track info.
 */
final class ShowTrackInfoTask implements Runnable {
	
	final Radio191255 radio;
	final AudioItem item;

    ShowTrackInfoTask(Radio191255 owner, AudioItem items) { 
    	this.radio = owner;
    	this.item = items;
    }

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		Toast.makeText(radio,
				radio.getString(R.string.error_while_getting_track_info, item.title), Toast.LENGTH_LONG).show();
	}  
			
}
