package com.mivorio.dev666623.app682680;

/**
 * The tag listener 191290's callback (Radio191290TrackInfoCallback) implements; the tag tasks
 * themselves take a TrackInfoCallback.
 */
interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo info);
}
