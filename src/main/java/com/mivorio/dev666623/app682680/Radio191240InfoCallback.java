package com.mivorio.dev666623.app682680;

/**
 * Fills the owner's track-info fields from the lookup result and shows dialog 2 after removing
 * dialog 3; keeps the item's URI in lastBadHtml when none is stored yet.
 */
final class Radio191240InfoCallback
  implements TrackInfoCallback
{
  final Radio191240 owner;
  final AudioItem item;

  Radio191240InfoCallback(Radio191240 radio, AudioItem audioItem)
  {
    this.owner = radio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    if (this.owner.lastBadHtml == null)
    {
      this.owner.lastBadHtml = this.item.uri;
    }
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.trackInfoTitle = this.item.title;
    // A null result clears artist, album and year to empty strings so the dialog never shows
    // values from an earlier track.
    if (trackInfo != null)
    {
      // A tag title goes two lines under the item's title.
      if (trackInfo.title != null && trackInfo.title.length() > 0)
      {
        String ls = System.getProperty("line.separator");
        this.owner.trackInfoTitle = this.item.title + ls + ls + trackInfo.title;
      }
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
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
