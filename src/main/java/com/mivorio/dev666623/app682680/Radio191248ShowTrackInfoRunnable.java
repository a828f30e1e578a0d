package com.mivorio.dev666623.app682680;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast that the item's audio asset could not be opened, naming the
 * item.
 */
final class Radio191248ShowTrackInfoRunnable implements Runnable {
    Radio191248ShowTrackInfoRunnable(Radio191248 Radio191248, AudioItem audioItem) {
        radio = Radio191248;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        // The message is built by concatenation. With the title Intro it is the resource text
        // followed by: "Intro".
        String msg = radio.getString(R.string.unable_to_open_audio_asset) + ": \"" + item.title + "\"";
        Toast.makeText(radio, msg, Toast.LENGTH_LONG).show();
    }

    final Radio191248 radio;
    final AudioItem item;
}
