package com.mivorio.dev666623.app682680;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class TrackInfoErrorRunnable
implements Runnable {

    TrackInfoErrorRunnable(Radio191284 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio191284 radio;
}
