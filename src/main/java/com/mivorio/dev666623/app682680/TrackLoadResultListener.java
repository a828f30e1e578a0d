/*
 * Listener for a stream-info lookup on one item: a result is passed to the owner together with
 * that item, and only some error codes record the failing URL.
 */
package com.mivorio.dev666623.app682680;

final class TrackLoadResultListener implements StreamInfoLoader.TrackLoadListener {
    private final AudioItem item;
    private final Radio191262 owner;
    
    TrackLoadResultListener(Radio191262 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }
    
    @Override
    public final void onStreamInfo(StreamInfo streamInfo) { 
        Radio191262.access$3100(owner, item, streamInfo);
    }
    
    @Override
    public final void onError(String trackUrl, int errorCode) {
        switch(errorCode) {
        case -3:
        case -1:
            // Only codes -3 and -1 store the URL in lastBadUrl; every other code is ignored.
            owner.lastBadUrl = trackUrl;
            break;
        default:
            break;
        }
    }
}
