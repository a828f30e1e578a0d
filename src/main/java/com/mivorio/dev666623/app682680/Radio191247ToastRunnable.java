/*
 * Closes dialog 3 and shows a toast for the duration value 1, which is Toast.LENGTH_LONG, saying
 * the track info could not be fetched.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191247ToastRunnable implements Runnable{
    final Radio191247 outer;

    Radio191247ToastRunnable(Radio191247 aRadio191247){
        outer = aRadio191247;
    }

    @Override
    public final void run(){
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
