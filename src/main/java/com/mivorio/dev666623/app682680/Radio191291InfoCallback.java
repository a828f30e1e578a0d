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

  /**
   * Replaces the pending lookup (dialog 3) with the info dialog (dialog 2); a null info leaves
   * artist, album and year blank.
   */
  @Override
  public final void onTrackInfoLoaded(TrackInfo info) {
    this.owner.removeDialog(3);
    this.owner.clearPendingTrackInfo();
    this.owner.trackInfoTitle = this.item.title;
    if (info != null) {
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
    this.owner.updateTrackInfoFields();
    this.owner.showingTrackInfo = true;
    // State is saved after the fields are filled, so a restore brings back this track's info.
    this.owner.saveTrackInfoState();
    this.owner.showDialog(2);
  }
}
