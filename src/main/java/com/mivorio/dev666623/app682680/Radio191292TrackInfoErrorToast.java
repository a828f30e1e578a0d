/*
 * Closes dialog 3 and shows unable_to_get_track_info as a toast; its duration 1 is the value of
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191292TrackInfoErrorToast
implements Runnable {
    final Radio191292 radio;

    Radio191292TrackInfoErrorToast(Radio191292 radio) {
        this.radio = radio;
    }

    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
