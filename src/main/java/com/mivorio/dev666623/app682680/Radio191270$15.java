/*
 * Passes a loaded track, together with the stored audio item, to the owner's showTrackInfo. On
 * error codes -3 or -1 it keeps the response text in the owner's lastBadHtml.
 */
package com.mivorio.dev666623.app682680;

final class Radio191270$15 implements StreamInfoTask.TrackLoadListener
{
  final Radio191270 owner;
  final AudioItem item;

  Radio191270$15(Radio191270 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackLoaded(TrackInfo2 trackInfo)
  {
    this.owner.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String response, int code)
  {
    if ((code == -3) || (code == -1))
      this.owner.lastBadHtml = response;
  }
}
