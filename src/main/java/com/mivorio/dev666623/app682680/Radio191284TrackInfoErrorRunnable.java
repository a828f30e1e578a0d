/*
 * Closes dialog 3 and reports the failed lookup with the unable_to_get_track_info string in a long
 * toast, using the radio as context.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191284TrackInfoErrorRunnable
implements Runnable {

    Radio191284TrackInfoErrorRunnable(Radio191284 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio191284 radio;
}
