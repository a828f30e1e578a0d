/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class UnableToGetInfoRunnable
implements Runnable {
    private final Radio191280 activity;

    UnableToGetInfoRunnable(Radio191280 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
