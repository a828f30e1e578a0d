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
     * Shows the info dialog with only the item's own title and description. Every other field is
     * blanked so nothing is left over from an earlier track.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
