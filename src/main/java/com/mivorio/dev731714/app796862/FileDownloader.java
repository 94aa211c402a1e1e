/*
 * Runs download requests one at a time on an IntentService worker thread and reports each stage
 * through local broadcasts that carry the request's extras. Cancel intents are handled in
 * onStartCommand on the main thread. A cancel either flags the download in progress, through the
 * shared volatile fromUri, timestamp and cancelled fields and the listener's flag, or is kept in
 * pendingCancels for a matching request still in the queue. onHandleIntent checks for pending
 * cancels, then downloadFile resolves the target, holds a Wi-Fi lock and calls
 * HttpDownloader.download with a DownloadProgressListener. The outcome is broadcast as cancelled,
 * downloaded or error.
 */
package com.mivorio.dev731714.app796862;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class FileDownloader extends IntentService {
	/**
	 * Cancel requests are acted on in onStartCommand, but still travel through the queue to
	 * onHandleIntent.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796862.FileDownloader.action.CANCEL";

	/**
	 * Each broadcast copies the request's extras, then sets EXTRA_FROM_URI plus its own extras.
	 */
	private static final String BR_DOWNLOADING = "com.mivorio.dev731714.app796862.FileDownloader.broadcast.DOWNLOADING";
	private static final String BR_DOWNLOADED = "com.mivorio.dev731714.app796862.FileDownloader.broadcast.DOWNLOADED";
	private static final String BR_PROGRESS = "com.mivorio.dev731714.app796862.FileDownloader.broadcast.PROGRESS";
	private static final String BR_CANCELLED = "com.mivorio.dev731714.app796862.FileDownloader.broadcast.CANCELLED";
	private static final String BR_ERROR = "com.mivorio.dev731714.app796862.FileDownloader.broadcast.ERROR";

	private static final String EXTRA_FROM_URI = "com.mivorio.dev731714.app796862.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.mivorio.dev731714.app796862.extra.TO_PATH";
	/**
	 * A timestamp of 0 matches any cancel, on either side of the comparison.
	 */
	private static final String EXTRA_TIMESTAMP = "com.mivorio.dev731714.app796862.extra.TIMESTAMP";
	private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev731714.app796862.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev731714.app796862.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.mivorio.dev731714.app796862.extra.OVERWRITE";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev731714.app796862.extra.ERROR_MESSAGE";
	private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev731714.app796862.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev731714.app796862.extra.TOTAL_BYTES";

	/**
	 * Bridges one HttpDownloader run to PROGRESS broadcasts; its volatile cancelled flag is set
	 * from the main thread and read on the worker thread.
	 */
	final class DownloadProgressListener implements HttpDownloader.ProgressListener {
		private String fromUri;
		private long totalBytes;
		private Intent intent;
		volatile boolean cancelled;

		DownloadProgressListener(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public void setTotalBytes(long totalBytes) {
			// Until this is set, totalBytes is 0 and getProgressInterval returns the 2 MiB floor.
			this.totalBytes = totalBytes;
		}

		@Override
		public boolean onProgress(long progressBytes) {
			if (!cancelled) {
				broadcastProgress(fromUri, progressBytes, totalBytes, intent);
			}
			// Hands the cancel flag back to the downloader on every callback; once it is set, no
			// further progress broadcasts are sent.
			return cancelled;
		}

		// Report progress every 5% of the total size, but no more often than every 2 MiB
		@Override
		public int getProgressInterval() {
			// For 100 MiB, 5% is 5 MiB and wins; for 10 MiB, 5% is 524288 bytes, so the
			// 2097152-byte floor applies.
			return Math.max((int)(totalBytes * 0.05), 2048 * 1024);
		}
	}

	/**
	 * Describe the running download: written on the worker thread in onHandleIntent and read in
	 * onStartCommand on the main thread, hence volatile.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	/**
	 * Cancels for a URI that was not downloading when they arrived; added on the main thread and
	 * scanned and removed on the worker thread.
	 */
	private final List<Intent> pendingCancels = Collections.synchronizedList(new ArrayList<Intent>());
	LocalBroadcastManager broadcastManager;
	DownloadProgressListener progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	private boolean isCancelPending(String uri, long time) {
		// Iterating a synchronized list still needs its lock held by hand.
		synchronized (pendingCancels) {
			for (Intent cancel : pendingCancels) {
				long cancelTime = cancel.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A cancel matches only a request no newer than itself: request 1000 with cancel
				// 900 is kept, and with cancel 1000 it is cancelled.
				if (uri.equals(cancel.getStringExtra(EXTRA_FROM_URI)) && (cancelTime == 0 || time == 0 || cancelTime >= time)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the target file on success, or when it exists and overwrite is false, with no
	 * download. Returns null when an IOException was broadcast as an error or an argument is null.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		File toFile = null;
		if (fromUri != null && toPath != null) {
			toFile = new File(toPath);
			if (toFile.isDirectory()) {
				// A directory target gets a file name guessed from the URI; the exception below is
				// not caught here.
				toPath = URLUtil.guessFileName(fromUri, null, null);
				if (toPath == null) {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				toFile = new File(toFile, toPath);
			}

			if (overwrite || !toFile.exists()) {
				// The lock is not reference counted, so the single release in finally undoes the
				// acquire; a failed acquire is only logged and the download goes on.
				WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "AppBuilder-FileDownloader");
				try {
					if (wifiLock != null) {
						wifiLock.setReferenceCounted(false);
						try {
							wifiLock.acquire();
						}
						catch(UnsupportedOperationException unsupEx) {
							unsupEx.printStackTrace();
						}
					}

					toPath = toFile.getAbsolutePath();
					broadcastDownloading(fromUri, toPath, originalIntent);

					// Kept in a field so onStartCommand and onDestroy can flag a download already
					// running.
					progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
					HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
				}
				catch(IOException ex) {
					// A null result tells onHandleIntent not to broadcast DOWNLOADED.
					toFile = null;
					ex.printStackTrace();
					broadcastError(fromUri, ex.getMessage(), originalIntent);
				}
				finally {
					// Runs whether the download succeeded, failed or threw an unchecked exception.
					if (wifiLock != null && wifiLock.isHeld()) {
						wifiLock.release();
					}
				}
			}
		}
		return toFile;
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BR_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			// Extras are copied first so the fromUri put after them wins over any copied value.
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BR_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BR_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BR_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMsg, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BR_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		// The message comes from the exception and may be null.
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any request arrives, since onCreate runs before onStartCommand.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Lets a download still running on the worker thread see the service going away.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// The cancel reaches the queue after the requests queued before it; dropping it here
			// keeps it from matching later requests.
			pendingCancels.remove(intent);
			return;
		}
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite is on unless the request turns it off.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (fromUri != null && toPath != null) {
			if (isCancelPending(fromUri, timestamp)) {
				broadcastCancelled(fromUri, intent);
				return;
			}
			File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Checked before the result, so a cancel during the download wins over a completed
			// file.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
			}
			else if (toFile != null) {
				broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
			}
		}
		else {
			// A missing URI or path is reported as an error, and fromUri may be null here.
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A cancel request older than the current download does not apply to it
				boolean timestampMatches = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
				// A null URI cancels whatever is running and an empty one is ignored. Otherwise it
				// must equal the current URI and pass the timestamp check: a cancel stamped 1500
				// against a download stamped 2000 is queued instead.
				if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampMatches) {
					this.cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					broadcastCancelled(this.fromUri, intent);
					// Stopping the service runs onDestroy, which sets the same flags again.
					stopSelf();
				}
				else if (fromUri.length() > 0) {
					pendingCancels.add(intent);
				}
			}
		}
		// Every intent, cancels included, is passed on to be queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
