/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a toast;
 * duration 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191272$18 implements Runnable
{
    
    final Radio191272 radio;
    
    Radio191272$18(Radio191272 radio) {
        super();
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
