package com.mivorio.dev666623.app682680;

/**
 * Receives the tags an AssetInfoTask or RemoteInfoTask read, on the main thread; null when the
 * file could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
