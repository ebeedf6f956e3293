package com.miritix.hlengiwemhlaba;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground service whose action com.miritix.hlengiwemhlaba.AudioCacheUpdater.action.SET_DOWNLOADED
 * records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map registered
 * under that name, else the file's contents, else a new map) and writes the file. It then sends
 * the local broadcast com.miritix.hlengiwemhlaba.AudioCacheUpdater.broadcast.SAVED, or ERROR, or
 * CANCELLED for a service stopped before it wrote; each carries the extras of the request.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String ACTION_SET_DOWNLOADED = "com.miritix.hlengiwemhlaba.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_PREFIX = "com.miritix.hlengiwemhlaba.AudioCacheUpdater.broadcast.";

	// Set on the main thread when the service is destroyed, read on the worker.
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	} // AudioCacheUpdater().

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	} // onCreate().

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it must go foreground at once.
		AudioCacheSaver.startForeground(this, R.id.audio_cache_update_notification);
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand().

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	} // onDestroy().

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action, or a null intent, is ignored and sends no broadcast.
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
			return;
		final String fileName = intent.getStringExtra("com.miritix.hlengiwemhlaba.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.miritix.hlengiwemhlaba.extra.KEY");
		final String path = intent.getStringExtra("com.miritix.hlengiwemhlaba.extra.PATH");
		// An empty PATH is accepted; only a missing one is an error.
		if (fileName == null || fileName.length() <= 0 || key == null || key.length() <= 0 || path == null) {
			broadcast("ERROR", intent);
			return;
		}
		// The registered map comes first; the file is read only when none is registered.
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		if (map == null) {
			try {
				map = AudioCacheMap.readFile(this, fileName);
			}
			catch (IOException ex) {
				broadcast("ERROR", intent);
				return;
			}
			if (map == null)
				map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		}
		// Checked once, after the read and before the change; a cancel that comes later still
		// writes.
		if (cancelled) {
			broadcast("CANCELLED", intent);
			return;
		}
		map.setDownloaded(key, path);
		broadcast(AudioCacheSaver.write(this, fileName, map) ? "SAVED" : "ERROR", intent);
	} // onHandleIntent().

	private void broadcast(String name, Intent request) {
		final Intent intent = new Intent(BROADCAST_PREFIX + name);
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
		// category too or it will not match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, so a receiver can tell by KEY which item was saved.
		intent.putExtras(request);
		broadcastManager.sendBroadcast(intent);
	} // broadcast().
} // class AudioCacheUpdater.
