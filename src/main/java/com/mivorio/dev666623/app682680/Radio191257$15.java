package com.mivorio.dev666623.app682680;

/**
 * Receives the result of a StreamInfoTask for one item and passes a loaded track to the owner; an
 * error closes dialog 3 and shows the text given with it in a toast.
 */
final class Radio191257$15 implements StreamInfoTask.TrackLoadListener
{
    final Radio191257 owner;
    final AudioItem item;

    Radio191257$15(final Radio191257 owner, final AudioItem item1)
    {
        super();
        this.owner = owner;
        this.item = item1;
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int s) {
        this.owner.trackInfoTask = null;
        // Show error
        this.owner.removeDialog(3);
        this.owner.pendingTrackItem = null;
        this.owner.showToast(lastBadHtml);
        // the text is only kept for error codes -3 and -1
        if (s != -3 && s != -1) {
            return;
        }
        this.owner.lastBadHtml = lastBadHtml;
    }
    
    @Override
    public final void onTrackLoaded(final TrackInfo2 trackInfo2) {
        this.owner.showTrackInfo(item, trackInfo2);
    }
}
