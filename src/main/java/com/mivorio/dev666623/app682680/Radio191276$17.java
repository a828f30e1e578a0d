/*
 * Shows the detail dialog using only the AudioItem's title and description: it clears infoTask and
 * trackInfoItem, blanks artist, album, year and shoutcast, resets scrolling, and swaps dialog 3
 * for dialog 2.
 */
package com.mivorio.dev666623.app682680;

final class Radio191276$17 implements Runnable {

    Radio191276$17(final Radio191276 tf, final AudioItem ai) {
        this.tf = tf;
        this.ai = ai;
    }

    @Override
    public final void run() {
        tf.removeDialog(3);
        tf.infoTask = null;
        tf.trackInfoItem = null;
        tf.trackTitle = ai.title;
        tf.trackArtist = "";
        tf.trackAlbum = "";
        tf.trackYear = "";
        tf.trackShoutcast = "";
        tf.trackDescription = ai.description;
        tf.trackInfoScrollY = 0;
        tf.showingTrackInfo = true;
        tf.showDialog(2);
    }

    private final Radio191276 tf;
    private final AudioItem ai;
}
