/*
 * Closes the progress dialog (id 3) and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class RadioTrackInfoErrorRunnable implements Runnable {
    final Radio191281 radio;

    RadioTrackInfoErrorRunnable (Radio191281 radio) {
        this.radio = radio;
    }
    @Override
    public final void run() {
        // 3: track info progress dialog
        radio.removeDialog (
            3);
        Toast.makeText (radio,
            R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
