package com.mivorio.dev666623.app682680;

/**
 * Passes loaded track info back to its owner, keeping the item's URI in lastBadHtml when none is
 * stored yet, and keeps the returned HTML for error codes -1 and -3.
 */
final class Radio191240TrackLoadListener
  implements StreamInfoTask.TrackLoadListener
{
  final Radio191240 owner;
  final AudioItem item;

  Radio191240TrackLoadListener(Radio191240 radio, AudioItem audioItem)
  {
    this.owner = radio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackLoaded(TrackInfo2 trackInfo)
  {
    // The first URI looked up is stored when none is, so later lookups of that same URI are
    // skipped.
    if (this.owner.lastBadHtml == null)
      this.owner.lastBadHtml = this.item.uri;
    this.owner.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Other error codes leave lastBadHtml unchanged.
    if ((code == -3) || (code == -1))
      this.owner.lastBadHtml = html;
  }
}
