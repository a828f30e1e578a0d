/*
 * Builds the info dialog fields from a finished tag lookup for nextItem, then opens dialog 2. The
 * item always supplies the description and the base title. The result adds a second title line and
 * supplies artist, album and year, which are blanked when the result is null.
 */
package com.mivorio.dev666623.app682680;

final class Radio191250TrackInfoHandler implements TrackInfoCallback {
    final Radio191250 activity;
    final AudioItem nextItem;

    Radio191250TrackInfoHandler(Radio191250 radio191250, AudioItem audioitem) {
        activity = radio191250;
        nextItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoTitle = nextItem.title;
        if (trackinfo != null) {
            // A tag title goes below the item title, after a blank line.
            if (trackinfo.title != null && trackinfo.title.length() > 0) {
                String lineSep = System.getProperty("line.separator");
                // Example: "News" with tag title "Headline" gives "News", a blank line, then
                // "Headline". With no tag title, the item title stands alone.
                activity.trackInfoTitle = nextItem.title + lineSep + lineSep + trackinfo.title;
            }
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = nextItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // pendingItem is cleared after the fields are filled and before dialog 2 is shown.
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
