/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the held
 * Radio191276 as context.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191276$18 implements Runnable {

    Radio191276$18(final Radio191276 tf) {
        this.tf = tf;
    }

    @Override
    public final void run() {
        tf.removeDialog(3);
        Toast.makeText(tf, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Radio191276 tf;
}
