package com.miritix.hlengiwemhlaba;

/**
 * Something that reports the state changes of the items of an audio cache.
 */
public interface AudioCacheStatusSource {
	/** Told each time the state of a cache item changes. */
	interface StatusListener {
		/**
		 * Called with the key of the item and the state it has just entered.
		 */
		void onStatusChanged(String key, CacheItem.CacheState newState);
	}
}
