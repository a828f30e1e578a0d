/*
 * Posted to report a failed track-info lookup: closes the owner's dialog with id 3 and shows a
 * toast.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191291ErrorRunnable
  implements Runnable
{
  final Radio191291 owner;

  Radio191291ErrorRunnable(Radio191291 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
