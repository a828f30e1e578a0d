/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Radio191274 radio;

    TrackInfoErrorTask(Radio191274 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

 }
