/*
 * Runnable that removes dialog 3 and shows a long toast, since duration 1 equals
 * Toast.LENGTH_LONG, saying track info is unavailable.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191263$18 implements Runnable {
    final Radio191263 this$0;

    Radio191263$18(Radio191263 paramRadio191263) {
        this$0 = paramRadio191263;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
