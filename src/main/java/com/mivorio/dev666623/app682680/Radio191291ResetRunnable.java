/*
 * Run when a track's resource cannot be reached: closes dialog 3, clears the owner's lookup task
 * and pending track, and shows a long toast naming the item's URI.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191291ResetRunnable
  implements Runnable
{
  final Radio191291 owner;
  final AudioItem item;

  Radio191291ResetRunnable(Radio191291 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.pendingTrack = null;
    Toast.makeText(this.owner,
        this.owner.getString(R.string.error_accessing_resource, this.item.uri),
        Toast.LENGTH_LONG).show();
  }
}
