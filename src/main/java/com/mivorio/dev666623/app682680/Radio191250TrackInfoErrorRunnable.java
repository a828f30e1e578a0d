/*
 * Closes dialog 3 and reports in a long toast that track info could not be got. infoTask and
 * pendingItem are not touched here.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191250TrackInfoErrorRunnable implements Runnable {
    final Radio191250 activity;

    Radio191250TrackInfoErrorRunnable(Radio191250 radio191250) {
        activity = radio191250;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
