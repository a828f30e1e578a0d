/*
 * Closes dialog 3 and shows a toast saying track info could not be got.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191269$18 implements Runnable {
    final /* synthetic */ Radio191269 this$0;

    Radio191269$18(Radio191269 radio191269) {
        this.this$0 = radio191269;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
