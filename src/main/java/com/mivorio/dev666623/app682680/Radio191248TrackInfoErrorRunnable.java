/*
 * Closes dialog 3 and shows a long toast saying track info could not be got. The task and pending
 * item fields are left unchanged.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191248TrackInfoErrorRunnable implements Runnable {
    Radio191248TrackInfoErrorRunnable(Radio191248 Radio191248) {
        radio = Radio191248;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio191248 radio;
}
