/*
 * Fills the owner's track fields from the item alone, with empty artist, album, year and shoutcast
 * text. It then resets the scroll to 0, removes dialog 3 and opens dialog 2.
 */
package com.mivorio.dev666623.app682680;

final class Radio191270$17 implements Runnable
{
  final Radio191270 owner;
  final AudioItem item;

  Radio191270$17(Radio191270 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.infoTask = null;
    this.owner.pendingTrack = null;
    this.owner.trackTitle = this.item.title;
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackYear = "";
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
