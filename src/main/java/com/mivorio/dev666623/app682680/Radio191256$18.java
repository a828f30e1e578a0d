/*
 * Runnable that closes dialog 3 and shows a toast saying track info is unavailable.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191256$18 implements Runnable {
    final Radio191256 outer;

    Radio191256$18(Radio191256 radio)
    {
        outer = radio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
