package com.mivorio.dev666623.app682680;

/**
 * Passes a resolved track for an item back to the radio and keeps the error text for certain
 * stream errors.
 */
final class StreamTrackLoadListener implements TrackLoadListener {
    StreamTrackLoadListener(Radio191248 Radio191248, AudioItem audioItem) {
        radio = Radio191248;
        item = audioItem;
    }

    @Override
    public final void onTrackResolved(TrackInfo2 trackInfo) {
        Radio191248.access$3100(radio, item, trackInfo);
    }

    @Override
    public final void onTrackError(String s, int errorType) {
        // Only error types -3 and -1 store the message; other error types are ignored here.
        if (errorType == -3 || errorType == -1) {
            radio.streamErrorMessage = s;
        }
    }

    final Radio191248 radio;
    final AudioItem item;
}
