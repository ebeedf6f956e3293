package com.miritix.hlengiwemhlaba;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Map from a track's uri to its cache item. The cached files live in the cache directory; a
 * map is written to and read from a cache file by AudioCacheSaver and AudioCacheLoader.
 * <p>
 * The map is used from the main thread and from the savers' and loaders' worker threads, so
 * every access is synchronized.
 */
public class AudioCacheMap {
	/** Told of the item files the map deletes. */
	public interface CacheListener {
		void onDelete(String key, String path, boolean success);
	}

	private static final int FILE_VERSION = 1;
	private static final String CACHE_DIRECTORY = "audio_cache";
	private static final String TEMP_SUFFIX = ".tmp";

	/** Shared map that holds nothing. */
	public static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

	public AudioCacheStatusSource.StatusListener statusListener;
	public CacheListener cacheListener;

	private final Map<String, CacheItem> items;

	public AudioCacheMap(int capacity, CacheListener listener) {
		items = new HashMap<>(capacity);
		cacheListener = listener;
	} // AudioCacheMap().

	public synchronized boolean hasItem(String key) {
		return key != null && items.containsKey(key);
	}

	/** The key's item, or an empty item when the map has none. */
	public synchronized CacheItem getItem(String key) {
		final CacheItem item = key == null ? null : items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/** True when the key's file is kept in the cache. */
	public synchronized boolean isCached(String key) {
		final CacheItem item = key == null ? null : items.get(key);
		return item != null && item.pinned;
	}

	public synchronized CacheItem.CacheState getState(String key) {
		return getItem(key).state;
	}

	/** Directory that holds the cached files. */
	public String getDirectory() {
		final Context context = AndromoApplication.getAppContext();
		return new File(context.getCacheDir(), CACHE_DIRECTORY).getAbsolutePath();
	}

	/** Final path of the key's file: the item's own path, or a name made from the key in the directory. */
	public synchronized String getItemPath(String key) {
		final CacheItem item = key == null ? null : items.get(key);
		// An item whose path is null or empty falls back to the derived name, as a missing item
		// does.
		if (item != null && item.path != null && item.path.length() > 0)
			return item.path;
		return pathFor(key);
	}

	public String createTempPath(String key) {
		return getItemPath(key) + TEMP_SUFFIX;
	}

	public synchronized void setTempPath(String key, String tempPath) {
		itemFor(key).tempPath = tempPath;
	}

	public synchronized String getTempPath(String key) {
		return getItem(key).tempPath;
	}

	public void setState(String key, CacheItem.CacheState state) {
		final boolean changed;
		synchronized (this) {
			final CacheItem item = itemFor(key);
			// Compared under the lock, so the listener runs only on a real change; the same state
			// set twice calls it once.
			changed = item.state != state;
			item.state = state;
		}
		// The listener is called outside the lock: it may be the service's, which broadcasts.
		final AudioCacheStatusSource.StatusListener listener = statusListener;
		if (changed && listener != null)
			listener.onStatusChanged(key, state);
	} // setState().

	public synchronized void setFlag(String key, boolean flag) {
		itemFor(key).pinned = flag;
	}

	public synchronized void setNumber(String key, int number) {
		itemFor(key).number = number;
	}

	public void setNumber(String key, int number, CacheItem.CacheState state) {
		setNumber(key, number);
		setState(key, state);
	}

	/** Records the key's file as downloaded at path. */
	public void setDownloaded(String key, String path) {
		// Pinned and path change under one lock and the state under another, so a reader may
		// briefly see a pinned item not yet DOWNLOADED.
		synchronized (this) {
			final CacheItem item = itemFor(key);
			item.pinned = true;
			item.path = path;
		}
		setState(key, CacheItem.CacheState.DOWNLOADED);
	} // setDownloaded().

	/** Copies the other map's items into this one; an item of the other map replaces this map's item for the same key. */
	public void mergeFrom(AudioCacheMap other) {
		if (other == null || other == this)
			return;
		// Copies are taken under the other map's lock, then added under this one, so the two locks
		// are never held together and opposite merges cannot deadlock.
		final Map<String, CacheItem> copies = new HashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
				copies.put(entry.getKey(), entry.getValue().copy());
		}
		synchronized (this) {
			// Merged items bypass setState, so statusListener hears nothing of them.
			items.putAll(copies);
		}
	} // mergeFrom().

	/** Writes the items to a cache file stream. */
	public synchronized void write(OutputStream stream) throws IOException {
		final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
		// Layout: version, count, then per item key, path, tempPath, pinned, number and state
		// name; read must follow the same order.
		out.writeInt(FILE_VERSION);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			// Null paths are written as empty strings and read back as such; getItemPath treats
			// both alike.
			out.writeUTF(item.path != null ? item.path : "");
			out.writeUTF(item.tempPath != null ? item.tempPath : "");
			out.writeBoolean(item.pinned);
			out.writeInt(item.number);
			// Stored by name, so renaming or removing a CacheState makes older files fail to read;
			// reordering does not.
			out.writeUTF(item.state.name());
		}
		out.flush();
	} // write().

	/** Reads a map that write wrote to a file of the app's files dir; null when there is no such file. */
	public static AudioCacheMap readFile(Context context, String fileName) throws IOException {
		final File file = context.getFileStreamPath(fileName);
		if (!file.exists())
			return null;
		try (InputStream stream = new FileInputStream(file)) {
			return read(stream);
		}
	} // readFile().

	private static AudioCacheMap read(InputStream stream) throws IOException {
		final DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
		if (in.readInt() != FILE_VERSION)
			throw new IOException("Unknown audio cache file version");
		final int count = in.readInt();
		// Capacity is at least the default size; a negative count gives the default and the loop
		// reads nothing.
		final AudioCacheMap map = new AudioCacheMap(Math.max(count, AudioCacheService.getDefaultCacheSize()), null);
		for (int i = 0; i < count; i++) {
			final String key = in.readUTF();
			final CacheItem item = new CacheItem();
			item.path = in.readUTF();
			item.tempPath = in.readUTF();
			item.pinned = in.readBoolean();
			item.number = in.readInt();
			try {
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
			}
			catch (IllegalArgumentException ex) {
				// An unknown state becomes an IOException, so AudioCacheLoader reports ERROR for
				// the whole file.
				throw new IOException("Unknown cache state", ex);
			}
			map.items.put(key, item);
		}
		return map;
	} // read().

	// The key's item, made when it is new. Called with the lock held.
	private CacheItem itemFor(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			// A new item gets its derived path at once, so getItemPath returns the same value
			// before and after the item exists.
			item.path = pathFor(key);
			items.put(key, item);
		}
		return item;
	} // itemFor().

	// A file name that keeps the uri's last segment readable and is unique through a digest of the whole uri.
	private String pathFor(String key) {
		if (key == null)
			return "";
		String name = key;
		// Example: the key a/b/Song 1.mp3?x=2 keeps Song 1.mp3, which becomes Song_1.mp3; the path
		// ends in 32 hex digits, an underscore and Song_1.mp3.
		final int slash = name.lastIndexOf('/');
		if (slash >= 0)
			name = name.substring(slash + 1);
		final int query = name.indexOf('?');
		if (query >= 0)
			name = name.substring(0, query);
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), digest(key) + (name.length() > 0 ? "_" + name : "")).getAbsolutePath();
	} // pathFor().

	private static String digest(String key) {
		try {
			final byte[] hash = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
			final StringBuilder hex = new StringBuilder();
			for (byte b : hash)
				hex.append(String.format("%02x", b));
			return hex.toString();
		}
		catch (NoSuchAlgorithmException ex) {
			// The fallback gives at most 8 hex digits, so different uris share a name more easily.
			return Integer.toHexString(key.hashCode());
		}
	} // digest().
} // class AudioCacheMap.
