package com.mivorio.dev666623.app682680;

import android.widget.Toast;

// Shows a message indicating that the track information could not be determined.
final class Radio191261$18 implements Runnable {
    final Radio191261 radio;

	Radio191261$18(final Radio191261 radio) {
        this.radio = radio;
	}

	@Override
    public final void run() {
        // The pending dialog is removed first so it does not stay open behind the toast.
        radio.removeDialog(3);

        // alert user that the track information could not be determined
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
	}
}
