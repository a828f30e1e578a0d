package com.mivorio.dev666623.app682680;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast telling the user no item was selected to get info for.
 */
final class Radio191241TrackInfoErrorRunnable implements Runnable {
	private final Radio191241 this$0;

	Radio191241TrackInfoErrorRunnable(final Radio191241 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// Unlike the other failure runnable, infoTask and pendingItem are left as they were.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
		.show();
	}
}
