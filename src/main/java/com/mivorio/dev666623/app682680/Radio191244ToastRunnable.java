/*
 * Dismisses dialog 3 and shows a toast saying track info could not be fetched; a duration of 1
 * equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191244ToastRunnable implements Runnable {
    final Radio191244 radio;

    Radio191244ToastRunnable(Radio191244 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
