/*
 * Closes dialog 3 on radio and shows unable_to_get_track_info as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191243$18 implements Runnable
{
    final Radio191243 radio;

    Radio191243$18(Radio191243 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
