package com.mivorio.dev666623.app682680;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a long toast that no item was selected to get info for.
 */
final class Radio191251TrackInfoErrorToast implements Runnable {
	final Radio191251 owner;

	Radio191251TrackInfoErrorToast(Radio191251 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Only the dialog and the toast change; pendingTask and pendingItem are not touched.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}
}
