/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class Radio191257$18 implements Runnable
{
    final Radio191257 owner;

    Radio191257$18(final Radio191257 owner)
    {
        super();
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
