/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * since 1 equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191279$18 implements Runnable
{

    final Radio191279 radio;

    Radio191279$18(Radio191279 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
