/*
 * Turns a track info result into the owner's display fields, clears infoTask and pendingTrack,
 * removes dialog 3 and opens dialog 2. The title always starts with the item's title, and the
 * description always comes from the item. A null result sets artist, album and year to empty
 * strings.
 */
package com.mivorio.dev666623.app682680;

final class Radio191270$16 implements TrackInfoCallback
{
  final Radio191270 owner;
  final AudioItem item;

  Radio191270$16(Radio191270 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.infoTask = null;
    this.owner.trackTitle = this.item.title;
    if (trackInfo != null)
    {
      // A tag title goes two lines under the item's title.
      if (trackInfo.title != null && trackInfo.title.length() > 0)
      {
        // Example: item title "Song" with tag title "Live" gives "Song\n\nLive" where the line
        // separator is "\n". An empty tag title leaves just the item title.
        String newline = System.getProperty("line.separator");
        this.owner.trackTitle = this.item.title + newline + newline + trackInfo.title;
      }
      this.owner.trackArtist = trackInfo.artist;
      this.owner.trackAlbum = trackInfo.album;
      this.owner.trackYear = trackInfo.year;
    }
    else
    {
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackYear = "";
    }
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.pendingTrack = null;
    this.owner.showDialog(2);
  }
}
