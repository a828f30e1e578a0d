/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191270$18 implements Runnable
{
  final Radio191270 owner;

  Radio191270$18(Radio191270 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // 1 is the value of Toast.LENGTH_LONG, so the toast uses the long duration.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
