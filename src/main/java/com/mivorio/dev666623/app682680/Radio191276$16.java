/*
 * Fills the track-detail fields of the held Radio191276 from a TrackInfo for one AudioItem, then
 * replaces dialog 3 with dialog 2. A null TrackInfo blanks artist, album and year, the description
 * always comes from the AudioItem, and scrolling restarts at 0.
 */
package com.mivorio.dev666623.app682680;

final class Radio191276$16 implements TrackInfoCallback {

    Radio191276$16(final Radio191276 tf, final AudioItem ai) {
        this.tf = tf;
        this.ai = ai;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        tf.removeDialog(3);
        tf.infoTask = null;
        tf.trackTitle = ai.title;
        if (trackInfo != null) {
            // A tag title goes two lines under the item's title.
            if (trackInfo.title != null && trackInfo.title.length() > 0) {
                // Android gives "\n" here, so the two separators leave one blank line between the
                // item title and the tag title.
                String newline = System.getProperty("line.separator");
                tf.trackTitle = ai.title + newline + newline + trackInfo.title;
            }
            tf.trackArtist = trackInfo.artist;
            tf.trackAlbum = trackInfo.album;
            tf.trackYear = trackInfo.year;
        }
        else {
            tf.trackArtist = "";
            tf.trackAlbum = "";
            tf.trackYear = "";
        }
        tf.trackShoutcast = "";
        tf.trackDescription = ai.description;
        tf.trackInfoScrollY = 0;
        tf.showingTrackInfo = true;
        tf.trackInfoItem = null;
        tf.showDialog(2);
    }

    private final Radio191276 tf;
    private final AudioItem ai;
}
