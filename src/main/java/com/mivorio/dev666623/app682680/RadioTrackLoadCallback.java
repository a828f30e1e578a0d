package com.mivorio.dev666623.app682680;

/**
 * Passes a finished download to the radio screen and records the error text for response codes -3
 * and -1.
 */
final class RadioTrackLoadCallback implements DownloadTask.ResultListener {
	final Radio191245 radio;
	final AudioItem item;
	RadioTrackLoadCallback(final Radio191245 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onResult(final DownloadResult result) {
		radio.onTrackDownloaded(item, result);
	}
	@Override
	public final void onError(final String error, final int responseCode) {
		switch (responseCode) {
		// Only these two codes store the error text; all other codes are ignored.
		case -3:
		case -1: {
			radio.lastBadHtml = error;
		}
		}
	}
}
