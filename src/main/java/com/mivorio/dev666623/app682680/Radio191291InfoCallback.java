/*
 * Receives track info for one audio item, copies it into the owner's track-info fields and opens
 * the owner's dialog with id 2 after closing the one with id 3. With null info, artist, album and
 * year become empty strings, and the description always comes from the item.
 */
package com.mivorio.dev666623.app682680;

final class Radio191291InfoCallback
  implements TrackInfoCallback
{
  final Radio191291 owner;
  final AudioItem item;

  Radio191291InfoCallback(Radio191291 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.owner.removeDialog(3);
    // Clearing the task marks the lookup as finished.
    this.owner.trackInfoTask = null;
    this.owner.trackInfoTitle = this.item.title;
    if (info != null) {
      // A tag title goes two lines under the item's title.
      if (info.title != null && info.title.length() > 0) {
        String trNewLine = System.getProperty("line.separator");
        this.owner.trackInfoTitle = this.item.title + trNewLine + trNewLine + info.title;
      }
      this.owner.trackInfoArtist = info.artist;
      this.owner.trackInfoAlbum = info.album;
      this.owner.trackInfoYear = info.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    // The pending track is cleared after the fields are filled.
    this.owner.pendingTrack = null;
    this.owner.showDialog(2);
  }
}
