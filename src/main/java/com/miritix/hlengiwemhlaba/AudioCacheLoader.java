package com.miritix.hlengiwemhlaba;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Service that reads the cache file FILENAME of the app's files dir into a cache map, registers
 * the map under that name with AudioCacheService.registerCache, and then sends the local
 * broadcast com.miritix.hlengiwemhlaba.AudioCacheLoader.broadcast.LOADED. A missing file gives
 * FILE_NOT_FOUND, a failed read ERROR and a service stopped before it read the file CANCELLED.
 * Each broadcast carries the extras of the request (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST_PREFIX = "com.miritix.hlengiwemhlaba.AudioCacheLoader.broadcast.";

	// Set on the main thread when the service is destroyed, read on the worker.
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	} // AudioCacheLoader().

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	} // onCreate().

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	} // onDestroy().

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent sends no broadcast, since there are no request extras to echo.
		if (intent == null)
			return;
		final String fileName = intent.getStringExtra("com.miritix.hlengiwemhlaba.extra.FILENAME");
		// A missing or empty file name gives ERROR, not FILE_NOT_FOUND, and nothing is read.
		if (fileName == null || fileName.length() <= 0) {
			broadcast("ERROR", intent);
			return;
		}
		final AudioCacheMap map;
		try {
			map = AudioCacheMap.readFile(this, fileName);
		}
		catch (IOException ex) {
			broadcast("ERROR", intent);
			return;
		}
		if (map == null) {
			broadcast("FILE_NOT_FOUND", intent);
			return;
		}
		// Cancellation is checked only after the read; a map read just before destroy is dropped,
		// not registered.
		if (cancelled) {
			broadcast("CANCELLED", intent);
			return;
		}
		AudioCacheService.registerCache(fileName, map);
		broadcast("LOADED", intent);
	} // onHandleIntent().

	private void broadcast(String name, Intent request) {
		final Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every request extra is echoed, so a receiver can match the reply to its FILENAME and
		// MERGE_AND_DELETE.
		intent.putExtras(request);
		broadcastManager.sendBroadcast(intent);
	} // broadcast().
} // class AudioCacheLoader.
