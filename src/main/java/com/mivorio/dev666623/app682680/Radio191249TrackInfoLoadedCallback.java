/*
 * Turns a finished tag lookup into the owner's info dialog. The title and description always come
 * from the item. Artist, album and year come from the result, or are blanked when it is null.
 */
package com.mivorio.dev666623.app682680;

final class Radio191249TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio191249 owner;
	final AudioItem item;

	Radio191249TrackInfoLoadedCallback(Radio191249 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
    	owner.pendingTask = null;
    	owner.trackInfoTitle = item.title;
    	if (trackInfo != null) {
	    	owner.trackInfoArtist = trackInfo.artist;
	    	owner.trackInfoAlbum = trackInfo.album;
	    	owner.trackInfoYear = trackInfo.year;
    	} else {
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
    	}
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	owner.trackInfoScrollY = 0;
    	owner.showingTrackInfo = true;
    	// The pending item is cleared only after all fields are set, right before dialog 2 opens.
    	owner.pendingTrackItem = null;
    	owner.showDialog(2);
	}
}
