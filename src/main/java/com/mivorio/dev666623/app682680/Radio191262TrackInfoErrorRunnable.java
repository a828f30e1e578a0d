/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191262TrackInfoErrorRunnable implements Runnable{
    private final Radio191262 owner;
    
    Radio191262TrackInfoErrorRunnable(Radio191262 radio) {
        owner = radio;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
