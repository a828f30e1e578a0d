/*
 * Closes dialog 3, then shows the unable_to_get_track_info string as a toast; the duration 1
 * equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191282TrackInfoErrorRunnable implements Runnable
{
    final Radio191282 radio;

    Radio191282TrackInfoErrorRunnable(Radio191282 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
