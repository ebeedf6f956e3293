package com.miritix.hlengiwemhlaba;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.miritix.hlengiwemhlaba.Playlist.PlaylistBuilder;
import com.miritix.hlengiwemhlaba.Playlist.PlaylistFile;
import com.miritix.hlengiwemhlaba.Playlist.PlaylistFile.PlaylistTaskState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads and expands and saves playlists.
 */
public class Audio545798_PlaylistManager extends IntentService {
	/** Name of the shared prefs, also prefix of actions and broadcasts */
	private final static String PREFS_NAME =
		"com.miritix.hlengiwemhlaba.Audio545798.PlaylistManager";

	/** Broadcast sent when the service has loaded a playlist */
	public final static String ACTION_PLAYLIST_LOADED =
		PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
	/** Broadcast sent when the service was not able to load a playlist */
	public final static String ACTION_PLAYLIST_NOT_LOADED =
		PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast sent when the service has expanded a playlist */
	public final static String ACTION_PLAYLIST_EXPANDED =
		PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
	/** Broadcast sent when the service has saved a playlist */
	public final static String ACTION_PLAYLIST_SAVED =
		PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
	/** Broadcast sent when an error occurs */
	public final static String ACTION_ERROR =
		PREFS_NAME + ".broadcast.ERROR";

	/** Intent action to load a playlist */
	private final static String ACTION_LOAD =
		PREFS_NAME + ".action.LOAD";
	/** Intent action to cancel loading and/or writing */
	public final static String ACTION_CANCEL_TASK =
		PREFS_NAME + ".action.CANCEL";
	/** Intent action to expand a playlist */
	public final static String ACTION_EXPAND =
		PREFS_NAME + ".action.EXPAND";
	/** Intent action to save a playlist */
	public final static String ACTION_SAVE =
		PREFS_NAME + ".action.SAVE";

	/** Intent extra: playlist filename */
	public final static String EXTRA_FILENAME =
		"com.miritix.hlengiwemhlaba.PlaylistManager.extra.FILENAME";
	/** Intent extra: status of the playlist manager */
	public final static String EXTRA_STATUS =
		"com.miritix.hlengiwemhlaba.PlaylistManager.extra.STATUS";
	/** Intent extra: playlist ID */
	public final static String EXTRA_PLAYLIST_ID =
		"com.miritix.hlengiwemhlaba.PlaylistManager.extra.PLAYLIST_ID";
	/** Intent extra: maximum age (in millis) for a loaded playlist */
	private final static String EXTRA_MAX_AGE =
		"com.miritix.hlengiwemhlaba.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Intent extra: RES ID for list of filenames to expand a playlist */
	public final static String EXTRA_FILES_RES_ID =
		"com.miritix.hlengiwemhlaba.PlaylistManager.extra.FILES_RES_ID";
	/** Intent extra: RES ID for list of titles to expand a playlist */
	public final static String EXTRA_TITLES_RES_ID =
		"com.miritix.hlengiwemhlaba.PlaylistManager.extra.TITLES_RES_ID";
	/** Intent extra: RES ID for list of descriptions to expand a playlist */
	public final static String EXTRA_DESCRIPTIONS_RES_ID =
		"com.miritix.hlengiwemhlaba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Intent extra: RES ID for list of track types to expand a playlist */
	public final static String EXTRA_TRACK_TYPES_RES_ID =
		"com.miritix.hlengiwemhlaba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Intent extra: should playlist be saved after expanding? */
	public final static String EXTRA_SAVE_AFTER_EXPANDING =
		"com.miritix.hlengiwemhlaba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Prefs key for manager status */
	public final static String PREFS_STATUS = "STATUS";

	/** 1 day */
	private final static long SECOND_PER_DAY = 60 * 60 * 24;
	/**
	 * 86,400 seconds times 1000 gives 86,400,000 ms; this is the max age a load intent falls back
	 * to when it carries no EXTRA_MAX_AGE.
	 */
	private final static long MILLISECOND_PER_DAY = 1000 * SECOND_PER_DAY;

	/** Loads and saves the playlist file */
	private volatile PlaylistFile loader;
	/** Expands the playlist file */
	private volatile PlaylistBuilder expander;

	/** Broadcast Manager */
	private LocalBroadcastManager broadcastManager;

	/** Current status of the manager */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Current playlist */
	private static Playlist currentPlaylist;

	/** Has this been cancelled */
	private volatile boolean cancelled;
	
	public Audio545798_PlaylistManager() {
		super("Audio545798_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context,
			final String filename) {
		final Intent i = new Intent(ACTION_LOAD, null, context,
				Audio545798_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist made by this
		// helper is read whatever its timestamp.
		i.putExtra(EXTRA_MAX_AGE, 0L);
		return i;
	}

	/**
	 * Reads current playlist status
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
			context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				final String statusStr =
					prefs.getString(PREFS_STATUS, status.name());
				// valueOf throws IllegalArgumentException if the stored name is not a
				// PlaylistStatus constant, so renaming a constant breaks reading prefs written
				// under the old name.
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	/**
	 * Returns the prefs prefix
	 */
	public static String getPrefsPrefix() {
		return PREFS_NAME + '.';
	}

	/**
	 * Returns the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Loads specified playlist
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMilliseconds) {
		Playlist playlist = null;
		// Assigned to the field rather than a local so that onStartCommand and onDestroy can mark
		// this loader cancelled while it reads.
		loader = new PlaylistFile();
		if (loader != null) {
			try {
				// Taken before the header is read, so the age compares the file timestamp with the
				// moment the load began.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						final long diff = now - loader.timestamp;
						// Only checked when maxAge is positive; a timestamp in the future
						// (negative diff) also counts as stale. With the default of one day, a
						// file written 25 hours ago is STALE and returns null.
						if ((maxAgeMilliseconds > 0) &&
								((diff < 0) || (diff > maxAgeMilliseconds))) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = loader.read(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told before the caller broadcasts
							// ACTION_PLAYLIST_LOADED and sets currentPlaylist.
							AudioService.onPlaylistLoaded(playlist);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves specified playlist
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, a null filename and an empty filename all fall through to ERROR_SAVING
		// and an error broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps the error status and broadcast below for the failure paths
				// only.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/*
	 * Is expanding in effect?
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/*
	 * Is loading in effect?
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading and also as saving, because an expand may end in a save.
		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	/*
	 * Is saving in effect?
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	/*
	 * Stores the current status into shared prefs
	 */
	private void storeStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a status read from another component right after
				// setStatus returns sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sets the status
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// The field feeds the EXTRA_STATUS of broadcasts from this service; the prefs copy is what
		// the static readers see.
		storeStatus(PREFS_STATUS, status);
	}

	/**
	 * Broadcasts an error
	 */
	private void broadcastError(final String filename,
			final String playlistId) {
		final Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers must set the status before
		// broadcasting.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Broadcasts saved playlist
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a running or pending load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = PlaylistTaskState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * IntentService runs this on one worker thread, one intent at a time; a cancel arrives through
	 * onStartCommand on the main thread, hence the volatile fields.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
					MILLISECOND_PER_DAY);
				if ((filename != null) && (!"".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked three ways: the service flag, the loader state and
					// the expander state, and any of them reports CANCELLED_LOADING.
					if (!cancelled) {
						if ((loader == null) || (!loader.isCancelled())) {
							if ((expander == null) || (!expander.isCancelled())) {
								if (playlist != null) {
									if (playlist != null) {
										final Intent i = new Intent();
										i.setAction(ACTION_PLAYLIST_LOADED);
										i.addCategory(Intent.CATEGORY_DEFAULT);
										currentPlaylist = playlist;
										i.putExtra(EXTRA_FILENAME, filename);
										i.putExtra(EXTRA_PLAYLIST_ID,
											playlist.id);
										broadcastManager.sendBroadcast(i);
									}
								} else {
									final Intent i = new Intent();
									i.setAction(ACTION_PLAYLIST_NOT_LOADED);
									i.addCategory(Intent.CATEGORY_DEFAULT);
									// Status here is STALE, NOT_FOUND or ERROR_LOADING as set by
									// loadPlaylist.
									i.putExtra(EXTRA_STATUS, status.name());
									i.putExtra(EXTRA_FILENAME, filename);
									broadcastManager.sendBroadcast(i);
								}
							} else {
								setStatus(PlaylistStatus.CANCELLED_LOADING);
								broadcastError(filename, null);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Takes a local copy of the static playlist so that the whole expand works from
				// one snapshot even though the static is replaced further down.
				final Playlist playlistToExpand = currentPlaylist;
				String curPlaylistId = null;
				if (playlistToExpand != null) {
					curPlaylistId = playlistToExpand.id;
					final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so save can be true with no
					// filename; savePlaylist then reports ERROR_SAVING.
					final boolean save = (!"".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (!cancelled) {
						if (playlistToExpand != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new PlaylistBuilder(playlistToExpand.id,
									playlistToExpand.name);
								if (expander != null) {
									final String[] files =
										resources.getStringArray(filesResId);
									final String[] titles =
										resources.getStringArray(titlesResId);
									final String[] descs =
										resources.getStringArray(descsResId);
									final String[] trackTypes =
										resources.getStringArray(trackTypesResId);
									expander.directory = playlistToExpand.directory;
									expander.description = playlistToExpand.description;
									expander.category = playlistToExpand.category;
									expander.image = playlistToExpand.image;
									playlist = expander.
										addTracks(files, titles, descs, trackTypes).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						// Reported once here: the checks below pass over a cancelled request.
						expander = null;
					}
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, curPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								final Intent i = new Intent();
								i.setAction(ACTION_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
							if (save) {
								// Saves the newly expanded playlist, since currentPlaylist was
								// just replaced.
								savePlaylist(currentPlaylist, filename);
							}
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, curPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL_TASK.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// Handled here on the main thread, not queued, so a cancel reaches a task that
		// onHandleIntent is already running; stopSelf then ends the service once the queue
		// empties.
		if ((intent != null) && (ACTION_CANCEL_TASK.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistTaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
