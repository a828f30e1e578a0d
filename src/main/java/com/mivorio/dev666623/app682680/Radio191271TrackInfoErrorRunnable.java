/*
 * Closes dialog 3 on the radio activity, then shows a long toast saying that track info could not
 * be fetched.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191271TrackInfoErrorRunnable implements Runnable {
    final Radio191271 radio;

    Radio191271TrackInfoErrorRunnable(Radio191271 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
