/*
 * Receives per-item results from a track loader for a Radio191274 screen: a loaded item's info is
 * passed to processTrackInfo, and a failure with reason -1 or -3 stores the path in lastBadUrl.
 */
package com.mivorio.dev666623.app682680;

final class Radio191274$15 implements TrackLoader.TrackLoadListener {
    final Radio191274 radio;
    final AudioItem item;

    Radio191274$15(Radio191274 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onItemLoaded(TrackInfo2 ti) {
     radio.processTrackInfo(item, ti);
    }

    @Override
    public void onItemError(String path, int reason) {
     switch (reason) {
     case -3:
    	 case -1:
    	 radio.lastBadUrl = path;
     default:
    	 break;
     }
    }
}
