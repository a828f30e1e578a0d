/*
 * Runs one download per queued request on the IntentService worker thread and reports each stage
 * through local broadcasts that carry the request's own extras. onHandleIntent checks the extras,
 * downloadFile holds a Wi-Fi lock while HttpDownloader writes to disk, and ProgressReporter turns
 * transfer callbacks into progress broadcasts. A CANCEL intent is checked in onStartCommand on the
 * main thread against the volatile fromUri and timestamp of the current request, and sets the
 * cancelled flags that the worker reads. A normal run broadcasts DOWNLOADING, PROGRESS updates and
 * then one of DOWNLOADED, CANCELLED or ERROR.
 */
package com.mivorio.dev666623.app682680;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Set in onCreate, and every broadcast goes through it, so receivers must register with the
	 * same LocalBroadcastManager.
	 */
	LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Set by a matching cancel or by onDestroy, read by onHandleIntent after the download returns,
	 * and never reset in this class.
	 */
	private volatile boolean cancelled;
	ProgressReporter progressReporter;
	/**
	 * These identify the request being handled so onStartCommand can match cancel intents against
	 * it; they are volatile because the worker thread writes them and the main thread reads them.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Returns the target file, or null on bad arguments or an I/O failure, which first sends
	 * ERROR. With overwrite false and the target present, it returns the existing file at once,
	 * with no Wi-Fi lock, no DOWNLOADING broadcast and no network access.
	 */
	private File downloadFile(String url, String toPath, String
			acceptContentTypes,
									Collection<String> unacceptableMimeTypes,
									boolean overwrite, Intent placeholder) {
		if (url == null || toPath == null) return null;
		File downloadedFile = new File(toPath);
		if(downloadedFile.isDirectory()) {
			// A directory target takes its file name from the source address. If no name can be
			// derived, an unchecked exception is thrown out of onHandleIntent.
			String suggestedFileName = URLUtil.guessFileName(url, null,
					null);
			if (suggestedFileName != null) {
				downloadedFile = new File(downloadedFile, suggestedFileName);
			} else {
				throw new IllegalArgumentException(getString(
						R.string.unable_to_determine_filename));
			}
		}
		if (!overwrite && downloadedFile.exists()) return downloadedFile;

		WifiManager wifi = ((WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE));
		WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager
				.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if(wifiLock != null) {
				// The lock is not reference-counted, so the single release in finally frees it.
				wifiLock.setReferenceCounted(false);
				try {
					// If acquiring throws, the download still goes ahead without the lock.
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			String piToPath = downloadedFile.getAbsolutePath();
			Intent intent = new Intent();
			intent.setAction(FileDownloader.ACTION_DOWNLOADING);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The request extras are copied first so that the putExtra calls after them override
			// any FROM_URI or TO_PATH the caller set, while the caller's other extras reach
			// receivers.
			if (placeholder != null) intent.putExtras(placeholder.getExtras());
			intent.putExtra(FileDownloader.EXTRA_FROM_URI, url);
			// This is the resolved absolute path, which includes the guessed file name when toPath
			// was a directory.
			intent.putExtra(FileDownloader.EXTRA_TO_PATH, piToPath);
			broadcastManager.sendBroadcast(intent);

			// Each download gets a fresh reporter, and onDestroy and cancel requests reach it
			// through this field.
			progressReporter = new ProgressReporter(url, new Intent
					(placeholder));
			if (url == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection connection = HttpDownloader.openConnection(url,
					acceptContentTypes, null, 30000, 60000);
			if (connection != null) {
				// FileNotFoundException is an IOException, so a rejected content type ends in the
				// catch below, with an ERROR broadcast and a null result.
				if (unacceptableMimeTypes != null && HttpDownloader
						.hasUnacceptableContentType(connection,
								unacceptableMimeTypes)) {
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpDownloader.download(connection, downloadedFile,
						progressReporter);
			}
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(url, e.getMessage(), placeholder);
			return null;
		} finally {
			// Runs on every exit path, including unchecked exceptions such as the file-name
			// failure.
			if(wifiLock != null && wifiLock.isHeld()) wifiLock.release();
		}

		return downloadedFile;
	}

	private void broadcastCancelled(String fromUri, Intent placeholder) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (placeholder != null) intent.putExtras(placeholder.getExtras());
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String error, Intent
			placeholder) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (placeholder != null) intent.putExtras(placeholder.getExtras());
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		// The message comes from the exception and may be null.
		intent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, error);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Also stops progress broadcasts from a download still running on the worker thread;
		// onHandleIntent reports CANCELLED once downloadFile returns.
		cancelled = true;
		if(progressReporter != null) progressReporter.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
		String contentTypes = intent.getStringExtra
				(FileDownloader.EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent
				.getStringArrayListExtra(FileDownloader
						.EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is the default when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(FileDownloader
				.EXTRA_OVERWRITE, true);

		// A missing source or target is reported as ERROR together with the request extras, and no
		// download is attempted.
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string
					.error_invalid_parameters), intent);
			return;
		}
		File downloaded = downloadFile(fromUri, toPath, contentTypes,
				unacceptableMimeTypes, overwrite, intent);
		// Cancellation takes precedence over a returned file, so a download cancelled near its end
		// still reports CANCELLED. A null result without a cancel sends nothing here, because
		// downloadFile already sent ERROR.
		if(cancelled) {
			broadcastCancelled(fromUri, intent);
		} else if(downloaded != null){
			String u = fromUri;
			String f = downloaded.getAbsolutePath();
			Intent complete = new Intent();
			complete.setAction(FileDownloader.ACTION_DOWNLOADED);
			complete.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) complete.putExtras(intent.getExtras());
			complete.putExtra(FileDownloader.EXTRA_FROM_URI, u);
			complete.putExtra(FileDownloader.EXTRA_TO_PATH, f);
			broadcastManager.sendBroadcast(complete);
		}
	}

	/**
	 * Turns HttpDownloader transfer callbacks into PROGRESS broadcasts and passes the cancel flag
	 * back to the transfer.
	 */
	private final class ProgressReporter implements HttpDownloader
			.TransferListener {
		private long totalBytes;
		private String fromUri;
		private Intent requestIntent;
		boolean cancelled;

		ProgressReporter(String fromUri, Intent requestIntent) {
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}
		@Override
		public final int getBufferSize() {
			// Five percent of the total size, with a floor of 0x0200000. For example, totalBytes
			// of 100,000,000 gives 5,000,000, while 10,000,000 gives 500,000, so the floor is
			// returned. Before setTotalBytes runs, totalBytes is 0 and the floor applies.
			return Math.max((int) (totalBytes * 0.05), 0x0200000);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Once cancelled, it sends no broadcast and returns true to the transfer; otherwise it
			// returns false.
			if(!cancelled) {
				Intent intent = new Intent();
				intent.setAction(FileDownloader.ACTION_PROGRESS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (requestIntent != null) intent.putExtras(requestIntent
						.getExtras());
				intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
				intent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES,
						progressBytes);
				intent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(intent);
			}
			return cancelled;
		}
	}

	/**
	 * CANCEL is the only action sent to the service, and the other actions name broadcast
	 * outcomes; the EXTRA keys name both request parameters and broadcast payloads.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev666623" +
			".app682680.FileDownloader.action.CANCEL";
	public static final String ACTION_DOWNLOADED = "com.mivorio.dev666623" +
			".app682680.FileDownloader.broadcast.DOWNLOADED";
	public static final String ACTION_CANCELLED = "com.mivorio.dev666623" +
			".app682680.FileDownloader.broadcast.CANCELLED";
	public static final String ACTION_PROGRESS = "com.mivorio.dev666623" +
			".app682680.FileDownloader.broadcast.PROGRESS";
	public static final String ACTION_ERROR = "com.mivorio.dev666623" +
			".app682680.FileDownloader.broadcast.ERROR";
	public static final String ACTION_DOWNLOADING = "com.mivorio.dev666623" +
			".app682680.FileDownloader.broadcast.DOWNLOADING";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev666623" +
			".app682680.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev666623" +
			".app682680.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev666623" +
			".app682680.extra.OVERWRITE";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev666623" +
			".app682680.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio" +
			".dev666623.app682680.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev666623" +
			".app682680.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev666623" +
			".app682680.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev666623" +
			".app682680.extra.ERROR_MESSAGE";
	/**
	 * A value of 0 or an absent extra turns off the ordering check in onStartCommand.
	 */
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev666623" +
		".app682680.extra.TIMESTAMP";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// A cancel with no URI stops whatever is running. A cancel that names a URI stops the
			// download only if the URI matches the current one and its timestamp is not older,
			// because && binds tighter than ||. Either timestamp being 0 skips the age check. For
			// example, with the current request at 500, a cancel at 400 is ignored, while one at
			// 500 or 600 cancels.
			if(action != null && action.equals(ACTION_CANCEL)) {
				String fu = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				boolean timestampOK = timestamp == 0 || this.timestamp == 0
						|| timestamp >= this.timestamp;
				if (fu == null || fu.length() > 0 && fu.equals(fromUri)
						&& timestampOK) {
					cancelled = true;
					if(progressReporter != null) progressReporter.cancelled
							= true;
					broadcastCancelled(fromUri, intent);
					// Asks the system to stop the service even while the worker is in the middle
					// of a download.
					stopSelf();
				}
			}
		}
		// Every intent, cancel requests included, still goes to IntentService, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
