/*
 * Runs as a started service. onStartCommand only records a request or cancel time per URI and
 * queues work on one worker thread, so downloads run strictly in arrival order. download() checks
 * for a cancel or an existing file, connects, checks the status and content type, and hands the
 * body to transfer(). transfer() streams the body into the part file and polls isCancelled()
 * between reads. The requested and cancelled maps are written on the main thread and read on the
 * worker, hence concurrent maps. Each start command also queues a stopSelf task behind its own
 * download.
 */
package com.ixbelix.hitss.populer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another on a worker thread. The data
 * goes to TO_PATH + ".part", which is renamed to TO_PATH when complete; an existing TO_PATH is
 * never overwritten, a refused MIME type is an error, and a failed or cancelled download leaves
 * no file. Reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that
 * echo the request's extras. The CANCEL action stops the URI's download requested before it.
 */
public class FileDownloader extends Service {
	private static final String ACTION_CANCEL = "com.ixbelix.hitss.populer.FileDownloader.action.CANCEL";
	private static final String ACTION_DOWNLOADING = "com.ixbelix.hitss.populer.FileDownloader.broadcast.DOWNLOADING";
	private static final String ACTION_PROGRESS = "com.ixbelix.hitss.populer.FileDownloader.broadcast.PROGRESS";
	private static final String ACTION_DOWNLOADED = "com.ixbelix.hitss.populer.FileDownloader.broadcast.DOWNLOADED";
	private static final String ACTION_CANCELLED = "com.ixbelix.hitss.populer.FileDownloader.broadcast.CANCELLED";
	private static final String ACTION_ERROR = "com.ixbelix.hitss.populer.FileDownloader.broadcast.ERROR";

	private static final String EXTRA_FROM_URI = "com.ixbelix.hitss.populer.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.ixbelix.hitss.populer.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.ixbelix.hitss.populer.extra.ACCEPT_HEADER";
	private static final String EXTRA_TIMESTAMP = "com.ixbelix.hitss.populer.extra.TIMESTAMP";
	private static final String EXTRA_OVERWRITE = "com.ixbelix.hitss.populer.extra.OVERWRITE";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixbelix.hitss.populer.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_ERROR_MESSAGE = "com.ixbelix.hitss.populer.extra.ERROR_MESSAGE";
	private static final String EXTRA_PROGRESS_BYTES = "com.ixbelix.hitss.populer.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.ixbelix.hitss.populer.extra.TOTAL_BYTES";

	/**
	 * Used for both the connect and the read timeout, so a stalled read fails after 15 s with an
	 * IOException that becomes an ERROR broadcast.
	 */
	private static final int TIMEOUT_MILLIS = 15000;
	/**
	 * PROGRESS broadcasts are throttled to at most one per 500 ms of elapsed realtime.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/**
	 * A single thread means one download at a time, and the stopSelf tasks run only after every
	 * download queued before them.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Request time of each queued or running download, by URI.
	 */
	private final Map<String, Long> requested = new ConcurrentHashMap<>();
	/**
	 * Time of the latest cancel, by URI; a download requested before it stops.
	 */
	private final Map<String, Long> cancelled = new ConcurrentHashMap<>();
	private LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// An intent without FROM_URI starts no download and only queues the stop step.
		final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		if (fromUri != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// A cancel without TIMESTAMP uses the current time, so it stops every download of
				// that URI requested up to this moment.
				cancelled.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
				if (!requested.containsKey(fromUri)) {
					// Nothing runs for it (e.g. a state stored before a restart): report it now
					broadcast(ACTION_CANCELLED, intent);
				}
			} else {
				// The request time defaults to 0, and isCancelled treats any cancel time at or
				// after the request time as a cancel. So a request without TIMESTAMP is stopped by
				// any recorded cancel of its URI, since cancel entries stay in the map. Example: a
				// cancel stored at 1000 stops a request at 1000 but not one at 2000.
				requested.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, 0));
				worker.execute(new Runnable() {
					@Override
					public void run() {
						download(intent);
					}
				});
			}
		}
		// Queued behind the downloads, so the service stops after the last one
		worker.execute(new Runnable() {
			@Override
			public void run() {
				// stopSelf(int) stops the service only if startId is still the latest start id, so
				// a newer request keeps the service alive.
				stopSelf(startId);
			}
		});
		// With START_NOT_STICKY the system does not restart the service with a null intent, so
		// onStartCommand always receives a real intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// shutdown() does not interrupt the running download; tasks already queued still run.
		worker.shutdown();
		super.onDestroy();
	}

	private void download(@NonNull final Intent request) {
		final String fromUri = request.getStringExtra(EXTRA_FROM_URI);
		final String toPath = request.getStringExtra(EXTRA_TO_PATH);
		final File file = new File(toPath);
		// The data is written under the part name, so the final name only ever appears for a
		// complete file.
		final File partFile = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			// A cancel is checked before the existing-file shortcut, so a cancelled request
			// reports CANCELLED even when the file is already present.
			if (isCancelled(request)) {
				broadcast(ACTION_CANCELLED, request);
			} else if (!request.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
				// A finished download of this URI is already there
				broadcast(ACTION_DOWNLOADED, request);
			} else {
				// DOWNLOADING is sent before connecting, so listeners see it even when the
				// connection then fails.
				broadcast(ACTION_DOWNLOADING, request);
				connection = (HttpURLConnection) new URL(fromUri).openConnection();
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				final String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}
				// getResponseCode() sends the request. Any status but 200, including 206 or a
				// redirect that was not followed, becomes an ERROR broadcast through the catch.
				final int responseCode = connection.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + responseCode + ": " + fromUri);
				}
				final String contentType = connection.getContentType();
				final ArrayList<String> refusedTypes = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
				// Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg".
				// Entries in the refused list must be lowercase and have no parameters to match.
				if ((contentType != null) && (refusedTypes != null) &&
						refusedTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
					throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
				}
				// A cancel leaves no part file and sends CANCELLED. A failed rename throws, so the
				// catch deletes the part file and sends ERROR instead.
				if (!transfer(request, connection, partFile)) {
					partFile.delete();
					broadcast(ACTION_CANCELLED, request);
				} else if (partFile.renameTo(file)) {
					broadcast(ACTION_DOWNLOADED, request);
				} else {
					throw new IOException("Unable to rename " + partFile.getPath());
				}
			}
		} catch (IOException | RuntimeException e) {
			// Every failure path removes the part file, so an interrupted transfer never leaves
			// partial data behind.
			partFile.delete();
			final Intent intent = createBroadcast(ACTION_ERROR, request);
			intent.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
			localBroadcastManager.sendBroadcast(intent);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Clearing the entry even on failure means a later CANCEL for this URI finds nothing
			// running and reports CANCELLED at once.
			requested.remove(fromUri);
		}
	}

	/**
	 * Copies the response body into the part file, broadcasting PROGRESS now and then. Returns
	 * false when the download was cancelled.
	 */
	private boolean transfer(
			@NonNull final Intent request,
			@NonNull final HttpURLConnection connection,
			@NonNull final File partFile
	) throws IOException {
		// getContentLength() returns -1 when the length is unknown, so TOTAL_BYTES can be -1 and
		// listeners must not divide by it.
		final long totalBytes = connection.getContentLength();
		final InputStream in = connection.getInputStream();
		try {
			final OutputStream out = new FileOutputStream(partFile);
			try {
				final byte[] buffer = new byte[8192];
				long progressBytes = 0;
				// Back-dating the last report by one interval makes the first chunk send a
				// PROGRESS immediately.
				long reportTime = SystemClock.elapsedRealtime() - PROGRESS_INTERVAL_MILLIS;
				int count;
				while ((count = in.read(buffer)) != -1) {
					// The check comes before the write, so a cancel takes effect within one read;
					// a blocked read can still delay it up to the read timeout.
					if (isCancelled(request)) {
						return false;
					}
					out.write(buffer, 0, count);
					progressBytes += count;
					final long now = SystemClock.elapsedRealtime();
					// Example: chunks at 0, 200 and 600 ms after the start produce reports at 0
					// and 600 ms; the 200 ms chunk is skipped.
					if (now - reportTime >= PROGRESS_INTERVAL_MILLIS) {
						reportTime = now;
						final Intent intent = createBroadcast(ACTION_PROGRESS, request);
						intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
						intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
						localBroadcastManager.sendBroadcast(intent);
					}
				}
			} finally {
				// The nested finally blocks close the output before the input, and both close even
				// when a read or write throws.
				out.close();
			}
		} finally {
			in.close();
		}
		// A cancel that arrives after the last read still counts, so the complete part file is
		// discarded instead of renamed.
		return !isCancelled(request);
	}

	private boolean isCancelled(@NonNull final Intent request) {
		final Long cancelTime = cancelled.get(request.getStringExtra(EXTRA_FROM_URI));
		// Equal times count as cancelled, so a cancel sent with the request's own timestamp stops
		// it.
		return (cancelTime != null) && (cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0));
	}

	/**
	 * A local broadcast with all extras of the request (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
	 * AUTOPLAY, AUTOPLAY_INTENT, ...).
	 */
	private Intent createBroadcast(@NonNull final String action, @NonNull final Intent request) {
		final Intent intent = new Intent(action);
		// Because the intent carries CATEGORY_DEFAULT, a receiver's IntentFilter must list that
		// category as well, or IntentFilter matching rejects the broadcast.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}

	private void broadcast(@NonNull final String action, @NonNull final Intent request) {
		localBroadcastManager.sendBroadcast(createBroadcast(action, request));
	}
}
