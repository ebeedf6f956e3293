package com.miritix.hlengiwemhlaba;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Foreground service that writes the cache map registered under FILENAME
 * (AudioCacheService.getCache) to that file of the app's files dir, then sends the local
 * broadcast com.miritix.hlengiwemhlaba.AudioCacheSaver.broadcast.SAVED; a failed write or a
 * missing map gives ERROR and a service stopped before it wrote the file CANCELLED. Each
 * broadcast carries the extras of the request (FILENAME).
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST_PREFIX = "com.miritix.hlengiwemhlaba.AudioCacheSaver.broadcast.";

	// Set on the main thread when the service is destroyed, read on the worker.
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	} // AudioCacheSaver().

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	} // onCreate().

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it must go foreground at once.
		startForeground(this, R.id.audio_cache_save_notification);
		// Foreground first, then super queues the intent; this runs on every start, not only the
		// first.
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand().

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	} // onDestroy().

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String fileName = intent.getStringExtra("com.miritix.hlengiwemhlaba.extra.FILENAME");
		// A name with no registered map gives ERROR, and nothing is written.
		final AudioCacheMap map = AudioCacheService.getCache(fileName);
		if (map == null) {
			broadcast("ERROR", intent);
			return;
		}
		// Checked only before the write; once writing starts it runs to the end.
		if (cancelled) {
			broadcast("CANCELLED", intent);
			return;
		}
		broadcast(write(this, fileName, map) ? "SAVED" : "ERROR", intent);
	} // onHandleIntent().

	/** Goes foreground with a quiet notification on the audio cache channel. */
	static void startForeground(android.app.Service service, int id) {
		// Below O no startForeground call is made, and the service runs as an ordinary background
		// service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On O and above the notification names the audio_cache channel, which this method
			// does not create.
			service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setOnlyAlertOnce(true)
				.build());
		}
	} // startForeground().

	/** Writes the map to the named file of the files dir, through a temporary file so a failed write keeps the old file. */
	static boolean write(android.content.Context context, String fileName, AudioCacheMap map) {
		final File file = context.getFileStreamPath(fileName);
		// The temp file sits beside the target, so the rename stays in one directory.
		final File tempFile = new File(file.getPath() + ".tmp");
		try (OutputStream out = new FileOutputStream(tempFile)) {
			// map.write holds the map's lock for the whole write, so setters on other threads wait
			// until it ends.
			map.write(out);
		}
		catch (IOException ex) {
			tempFile.delete();
			return false;
		}
		// On a failed rename the old file stays as it was and the temp file is removed.
		if (tempFile.renameTo(file))
			return true;
		tempFile.delete();
		return false;
	} // write().

	private void broadcast(String name, Intent request) {
		final Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		broadcastManager.sendBroadcast(intent);
	} // broadcast().
} // class AudioCacheSaver.
