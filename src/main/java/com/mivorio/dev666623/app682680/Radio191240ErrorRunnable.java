package com.mivorio.dev666623.app682680;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that the selected track could not be got.
 */
final class Radio191240ErrorRunnable
  implements Runnable
{
  final Radio191240 owner;

  Radio191240ErrorRunnable(Radio191240 radio)
  {
    this.owner = radio;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // The value 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.error_could_not_get_selected_item, 1).show();
  }
}
