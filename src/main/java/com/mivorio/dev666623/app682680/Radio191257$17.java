package com.mivorio.dev666623.app682680;

final class Radio191257$17 implements Runnable
{
    final Radio191257 owner;
    final AudioItem item;

    Radio191257$17(final Radio191257 owner, final AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    /**
     * Closes dialog 3 and shows a toast that the track info could not be fetched.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.showToast(this.owner.getString(R.string.unable_to_get_track_info));
    }
}
