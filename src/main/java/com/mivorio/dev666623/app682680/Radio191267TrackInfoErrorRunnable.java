/*
 * Closes dialog 3 and shows a long toast that track info could not be got. Unlike the cancel path,
 * it leaves trackInfoTask and pendingTrackItem set.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191267TrackInfoErrorRunnable implements Runnable {

    final Radio191267 radio;

    Radio191267TrackInfoErrorRunnable(final Radio191267 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(
                radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
