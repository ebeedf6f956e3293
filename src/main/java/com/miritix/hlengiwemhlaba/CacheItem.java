package com.miritix.hlengiwemhlaba;

/**
 * One entry of an audio cache map: where the track's file is kept and what is happening to it.
 */
public class CacheItem {
	/** What is happening to a cached track: download progress and, for the screens, playback. */
	public enum CacheState {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		STOPPED,
		PAUSED
	}

	// True while the track's file is kept in the cache (the "downloaded" flag).
	public boolean pinned;
	// Final local path of the track's file.
	public String path = "";
	// Path the file is downloaded to before it is moved to path.
	public String tempPath = "";
	// Number stored for the track by the screens (its playback position).
	public int number;
	public CacheState state = CacheState.NONE;

	/** An item for a track the cache does not hold. */
	public static CacheItem empty() {
		// A new item on each call, so a caller may change it freely.
		return new CacheItem();
	} // empty().

	/**
	 * Field by field; the fields are strings, numbers, a boolean and an enum, so the copy shares
	 * nothing that can change.
	 */
	CacheItem copy() {
		final CacheItem item = new CacheItem();
		item.pinned = pinned;
		item.path = path;
		item.tempPath = tempPath;
		item.number = number;
		item.state = state;
		return item;
	} // copy().
} // class CacheItem.
