/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191275$18 implements Runnable
{
    final Radio191275 this$0;

     Radio191275$18(Radio191275 radio191275)
    {
        this.this$0 = radio191275;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
