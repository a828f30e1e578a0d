/*
 * Closes dialog 3, then tells the user with a long toast of unable_to_get_track_info that the
 * lookup failed.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191290TrackInfoErrorRunnable implements Runnable {

    final Radio191290 radio;

    Radio191290TrackInfoErrorRunnable(final Radio191290 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
