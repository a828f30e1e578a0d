package com.mivorio.dev666623.app682680;

/**
 * How the player plays a station's tracks.
 */
enum PlayerType {
    /**
     * STREAM is the only value, so any PlayerType held is STREAM.
     */
    STREAM
}
