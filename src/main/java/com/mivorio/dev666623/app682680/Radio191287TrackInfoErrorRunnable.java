package com.mivorio.dev666623.app682680;

import android.widget.Toast;

// Removes the track info progress dialog and reports that no track info
// could be fetched.
final class Radio191287TrackInfoErrorRunnable implements Runnable {
	Radio191287 activity;
	
	Radio191287TrackInfoErrorRunnable(Radio191287 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Only the progress dialog is dismissed; no track info dialog follows.
		activity.removeDialog(3);
		// trackInfoTask, pendingTrackInfoItem and showingTrackInfo are left as they were; only the
		// success and fallback paths clear them.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
