/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched, without
 * naming an item.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191260$18 implements Runnable {
    final Radio191260 radio;

    Radio191260$18(Radio191260 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
