package com.mivorio.dev666623.app682680;

/**
 * Shows dialog 2 with only the item's title and description; the artist, album and year fields are
 * cleared.
 */
final class Radio191240ShowInfoRunnable
  implements Runnable
{
  final Radio191240 owner;
  final AudioItem item;

  Radio191240ShowInfoRunnable(Radio191240 radio, AudioItem audioItem)
  {
    this.owner = radio;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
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
