package com.mivorio.dev666623.app682680;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that the selected track could not be got.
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
    Toast.makeText(this.owner, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
  }
}
