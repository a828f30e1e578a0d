/*
 * Forwards stream-info results for one item to the owner.
 */
package com.mivorio.dev666623.app682680;

final class Radio191291TrackLoadListener
  implements StreamInfoTask.TrackLoadListener
{
  final Radio191291 owner;
  final AudioItem item;

  Radio191291TrackLoadListener(Radio191291 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackLoaded(TrackInfo2 trackInfo) {
    this.owner.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String trackTitle, int statusCode) {
    // Codes -1 and -3 store the given title in lastLoadedUrl; -2 and any other code leave the
    // owner unchanged.
    switch (statusCode) {
    case -1:
    case -3:
      this.owner.lastLoadedUrl = trackTitle;
    case -2:
    }
  }
}
