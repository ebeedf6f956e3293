package com.miritix.hlengiwemhlaba;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that downloads FROM_URI over HTTP into TO_PATH, one download at a time on its worker
 * thread. The file is written to TO_PATH + ".tmp" and moved to TO_PATH when complete.
 * <p>
 * It sends the local broadcasts com.miritix.hlengiwemhlaba.FileDownloader.broadcast.DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE), each
 * with all the extras of the download's intent. The action
 * com.miritix.hlengiwemhlaba.FileDownloader.action.CANCEL cancels the downloads of FROM_URI
 * started before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.miritix.hlengiwemhlaba.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.miritix.hlengiwemhlaba.FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = "com.miritix.hlengiwemhlaba.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.miritix.hlengiwemhlaba.extra.TO_PATH";
	private static final String EXTRA_TIMESTAMP = "com.miritix.hlengiwemhlaba.extra.TIMESTAMP";
	private static final int BUFFER_SIZE = 16 * 1024;
	private static final int TIMEOUT_MILLIS = 30000;
	// At most one PROGRESS broadcast per interval.
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	// Cancel time for each uri; set on the main thread, read on the worker.
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	} // FileDownloader().

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	} // onCreate().

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is handled here on the main thread, so it reaches a download that is running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			final String uri = intent.getStringExtra(EXTRA_FROM_URI);
			if (uri != null)
				cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
		}
		// Still queued, but onHandleIntent drops any intent that has an action.
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand().

	@Override
	protected void onHandleIntent(Intent intent) {
		// Downloads are intents without an action.
		if (intent == null || intent.getAction() != null)
			return;
		final String uri = intent.getStringExtra(EXTRA_FROM_URI);
		final String path = intent.getStringExtra(EXTRA_TO_PATH);
		if (uri == null || uri.length() <= 0 || path == null || path.length() <= 0) {
			broadcast("ERROR", intent, "Nothing to download");
			return;
		}
		// A download without TIMESTAMP counts as 0, so any cancel of its uri stops it.
		final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
		if (isCancelled(uri, timestamp)) {
			broadcast("CANCELLED", intent, null);
			return;
		}
		final File file = new File(path);
		final File tempFile = new File(path + ".tmp");
		HttpURLConnection connection = null;
		try {
			broadcast("DOWNLOADING", intent, null);
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			final String accept = intent.getStringExtra("com.miritix.hlengiwemhlaba.extra.ACCEPT_HEADER");
			if (accept != null && accept.length() > 0)
				connection.setRequestProperty("Accept", accept);
			final int code = connection.getResponseCode();
			// Any status outside 200-299, including a redirect that was not followed, is an error
			// carrying code and message.
			if (code < 200 || code >= 300) {
				broadcast("ERROR", intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			final String type = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.miritix.hlengiwemhlaba.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null) {
				// The type is compared without its parameters, such as "; charset=utf-8".
				final String mimeType = type.split(";")[0].trim();
				for (String bad : unacceptable) {
					if (mimeType.equalsIgnoreCase(bad)) {
						broadcast("ERROR", intent, "Unacceptable content type " + mimeType);
						return;
					}
				}
			}
			final File dir = tempFile.getParentFile();
			// A bare file name has no parent to create.
			if (dir != null)
				dir.mkdirs();
			// -1 when the length is unknown; it is passed on unchanged as TOTAL_BYTES.
			final long totalBytes = connection.getContentLength();
			long bytes = 0;
			// Starting at 0 makes the first chunk send a PROGRESS at once.
			long lastProgress = 0;
			final byte[] buffer = new byte[BUFFER_SIZE];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
				int count;
				while ((count = in.read(buffer)) >= 0) {
					// Checked for each chunk, so a cancel takes effect within one read of at most
					// 16 KiB.
					if (isCancelled(uri, timestamp))
						break;
					out.write(buffer, 0, count);
					bytes += count;
					final long now = System.currentTimeMillis();
					if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
						lastProgress = now;
						broadcastProgress(intent, bytes, totalBytes);
					}
				}
			}
			// A cancel that came during the read, or after the last chunk, discards the partial
			// file.
			if (isCancelled(uri, timestamp)) {
				tempFile.delete();
				broadcast("CANCELLED", intent, null);
				return;
			}
			// A final PROGRESS with the full count, which the interval may have held back.
			broadcastProgress(intent, bytes, totalBytes);
			// An existing TO_PATH is deleted first and the finished temp file renamed onto it; if
			// either step fails, the temp file is removed.
			if ((file.exists() && !file.delete()) || !tempFile.renameTo(file)) {
				tempFile.delete();
				broadcast("ERROR", intent, "Unable to write " + path);
				return;
			}
			broadcast("DOWNLOADED", intent, null);
		}
		catch (IOException | RuntimeException ex) {
			// RuntimeException also covers a ClassCastException when the URI is not http or https.
			tempFile.delete();
			broadcast("ERROR", intent, ex.toString());
		}
		finally {
			// Runs on every path, the early returns included.
			if (connection != null)
				connection.disconnect();
		}
	} // onHandleIntent().

	private boolean isCancelled(String uri, long timestamp) {
		final Long cancelTime = cancelTimes.get(uri);
		// A cancel at time 100 stops downloads stamped 100 or earlier, but not one stamped 101.
		return cancelTime != null && cancelTime >= timestamp;
	} // isCancelled().

	private void broadcastProgress(Intent download, long bytes, long totalBytes) {
		final Intent intent = new Intent(BROADCAST_PREFIX + "PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(download);
		// Both are longs; TOTAL_BYTES is -1 when the length is unknown.
		intent.putExtra("com.miritix.hlengiwemhlaba.extra.PROGRESS_BYTES", bytes);
		intent.putExtra("com.miritix.hlengiwemhlaba.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(intent);
	} // broadcastProgress().

	// Sends a broadcast that carries every extra of the download's intent.
	private void broadcast(String name, Intent download, String errorMessage) {
		final Intent intent = new Intent(BROADCAST_PREFIX + name);
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
		// category too or it will not match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(download);
		if (errorMessage != null)
			intent.putExtra("com.miritix.hlengiwemhlaba.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	} // broadcast().
} // class FileDownloader.
