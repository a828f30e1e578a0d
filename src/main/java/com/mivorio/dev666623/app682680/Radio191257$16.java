/*
 * Handles the track info result for one audio item: closes dialog 3, clears the owner's pending
 * task and item, copies the item's title and description and the tag's artist, album and year into
 * the owner's fields, then shows dialog 2. With null track info, artist, album and year become
 * empty strings; the Shoutcast field is always cleared and the scroll position reset to the top.
 */
package com.mivorio.dev666623.app682680;

final class Radio191257$16 implements TrackInfoCallback
{
    final Radio191257 owner;
    final AudioItem item;

    Radio191257$16(final Radio191257 owner, final AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            // The file's tag title goes under the item title, separated by two line breaks.
            if (trackInfo.title != null && trackInfo.title.length() > 0) {
                String LINE_SEP = System.getProperty("line.separator");
                this.owner.trackInfoTitle = this.item.title + LINE_SEP + LINE_SEP + trackInfo.title;
            }
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackItem = null;
        this.owner.showDialog(2);
    }
}
