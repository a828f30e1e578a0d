/*
 * Runnable that removes dialog 3 and shows a toast reporting that track info could not be fetched.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

    final class Radio191266$18
            implements Runnable
    {

        final Radio191266 radio;

        @Override
        public final void run()
        {
            radio.removeDialog(3);
            // A duration of 1 equals Toast.LENGTH_LONG.
            Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
        }

        Radio191266$18(Radio191266 radio)
        {
            this.radio = radio;
        }
}
