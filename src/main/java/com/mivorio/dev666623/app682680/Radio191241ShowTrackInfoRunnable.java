package com.mivorio.dev666623.app682680;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a toast that the item's info could not be loaded.
 */
final class Radio191241ShowTrackInfoRunnable implements Runnable {
	private final Radio191241 this$0;
	private final AudioItem item;

	Radio191241ShowTrackInfoRunnable(final Radio191241 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed, the request state is cleared, and item.title fills the format
		// string's argument.
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.pendingItem = null;
		Toast.makeText(this$0, this$0.getString(R.string.format_unable_to_load_info, item.title),
			Toast.LENGTH_LONG).show();
	}
}
