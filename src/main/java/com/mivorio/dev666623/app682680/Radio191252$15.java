/*
 * Receives a DownloadTask result for one AudioItem. On error code -3 or -1 it keeps the returned
 * HTML in the activity's lastBadHtml. A TrackInfo2 result is passed with the item to
 * Radio191252.access$3100.
 */
package com.mivorio.dev666623.app682680;

	final class Radio191252$15 implements DownloadTask.ResultListener {
		final Radio191252 activity;
		final AudioItem item;

		Radio191252$15(final Radio191252 radio, AudioItem item) {
			this.activity = radio;
			this.item = item;
		}

		@Override
		public final void onError(final String html, final int errorCode) {
			if(errorCode == -3 || errorCode == -1) {
				activity.lastBadHtml = html;
			}
		}

		@Override
		public final void onResult(TrackInfo2 trackInfo) {
			Radio191252.access$3100(activity, item, trackInfo);
		}
	}
