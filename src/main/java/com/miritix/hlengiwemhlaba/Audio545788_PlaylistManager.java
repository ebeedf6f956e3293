/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the branch by action strings built from getActionPrefix(), and reports each outcome as
 * a local broadcast. The last loaded or expanded playlist is held in the static currentPlaylist,
 * which EXPAND reads and replaces and SAVE writes out. Every status change goes through
 * setStatus(), which also commits it to a private preferences file so the static helpers can read
 * it from any context. onStartCommand() handles CANCEL on the main thread before that intent is
 * queued, flagging the volatile fields that the worker checks after each step.
 */
package com.miritix.hlengiwemhlaba;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio545788_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance and by static callers; here only a successful load or expansion
	 * replaces it, and setCurrentPlaylist() lets other code set it directly.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set by onStartCommand() on the main thread and read by the worker thread; nothing shown sets
	 * it back to false, so it holds for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Point at the task in progress so that onStartCommand() and onDestroy() can cancel it from
	 * another thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;


	public Audio545788_PlaylistManager()
	{
		super("Audio545788_PlaylistManager");
	}


	static Intent createLoadIntent(Context context, String filename)
	{
		// The action and extra names match getActionPrefix() and getExtraPrefix(), so
		// onHandleIntent() takes the LOAD branch.
		Intent i = new Intent("com.miritix.hlengiwemhlaba.Audio545788.PlaylistManager.action.LOAD", null, context, Audio545788_PlaylistManager.class);
		i.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns the staleness check off, because loadPlaylist() only compares ages
		// when the limit is above zero, so a file of any age is accepted.
		i.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}


   	/**
   	 * Returns the playlist only when the file loads and is fresh enough; otherwise it returns
   	 * null, with the reason left in status.
   	 */
   	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds)
	{
		Playlist playlist = null;
		PlaylistStatus errorLoading = PlaylistStatus.UNKNOWN;

		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: a limit of one day (86,400,000 ms) and a file written two days ago
					// give an age of 172,800,000 ms, so the result is STALE and nothing is read; a
					// timestamp in the future gives a negative age and is also STALE.
					final long age = now - loader.timestamp;
					if (maxAgeInMilliseconds > 0L && (age < 0L || age > maxAgeInMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
							playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told before onHandleIntent() broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
					errorLoading = PlaylistStatus.ERROR_LOADING;
			}
			catch (FileNotFoundException ex)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first,
				// both to compile and to report NOT_FOUND instead of ERROR_LOADING.
				errorLoading = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				errorLoading = PlaylistStatus.ERROR_LOADING;
			}
		}

		// Only a failed load changes errorLoading, so a STALE or FRESH status set above is kept.
		if (errorLoading != PlaylistStatus.UNKNOWN)
			setStatus(errorLoading);

		return playlist;
	}


	/**
	 * Falls back to UNKNOWN when nothing has been saved yet; valueOf() throws
	 * IllegalArgumentException for text that is not a constant name, and saveStatus() only writes
	 * name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus value = PlaylistStatus.UNKNOWN;

		// The preferences file name is the action prefix without its trailing dot, the same name
		// that saveStatus() uses.
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			value = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return value;
	}


	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist occurs when SAVE arrives before any load or expansion, and a null
		// filename occurs when the intent lacks FILENAME.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null)
				return;

			try
			{
				loader.save(this, filename);
				// SAVED is stored before the broadcast, so a receiver that calls readStatus()
				// already sees it.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}


	/**
	 * Receivers read the reason from STATUS, so setStatus() must run before this; FILENAME and
	 * PLAYLIST_ID are added only when not null.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(getExtraPrefix() + "STATUS", status.name());
		if (filename != null)
			i.putExtra(getExtraPrefix() + "FILENAME", filename);
		if (playlistID != null)
			i.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistID);
		broadcaster.sendBroadcast(i);
	}


	/**
	 * Updates the field used by broadcasts and onDestroy(), and persists the value for the static
	 * readers.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}


	private void saveStatus(String preferenceName, PlaylistStatus newStatus)
	{
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(preferenceName, newStatus.name());
				// commit() writes synchronously, so the value is stored before the worker takes
				// its next step.
				editor.commit();
			}
		}
	}


	private void broadcastPlaylistSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(getExtraPrefix() + "FILENAME", filename);
		broadcaster.sendBroadcast(i);
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	public static String getActionPrefix()
	{
		return "com.miritix.hlengiwemhlaba.Audio545788.PlaylistManager.";
	}


	static String getExtraPrefix()
	{
		return "com.miritix.hlengiwemhlaba.PlaylistManager.extra.";
	}


	/**
	 * These helpers read the persisted value, so they reflect the latest step recorded by any
	 * instance, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
   	public void onCreate()
	{
		super.onCreate();
		// Must be set before any request is handled, because every outcome is reported through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; otherwise a pending or running load is marked
		// CANCELLED, and an unfinished expansion is cancelled in either case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistFile.PlaylistTaskState.CANCELLED;	// Cancel
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
				// An intent without this extra gets a one-day limit; createLoadIntent() always
				// puts 0, which disables the check.
				long maxAgeMillis = intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);		// Default to 1 day

				if (null == filename || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel takes precedence over any result, so a playlist loaded just before
					// CANCEL arrived is dropped and does not become currentPlaylist.
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// STATUS carries the reason that loadPlaylist() recorded, such as
						// NOT_FOUND, ERROR_LOADING or STALE.
						Intent i = new Intent();
						i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(getExtraPrefix() + "STATUS", status.name());
						i.putExtra(getExtraPrefix() + "FILENAME", filename);
						broadcaster.sendBroadcast(i);
					}
					else
					{
						if (playlist != null)
						{
							Intent i = new Intent();
							i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(getExtraPrefix() + "FILENAME", filename);
							i.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(i);
						}
					}
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedList = null;
				// Copied into a local once, so a setCurrentPlaylist() call from another thread
				// cannot swap the source partway through.
				Playlist playlistToExpand = currentPlaylist;
				if (null == playlistToExpand)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String expandedPlaylistId = playlistToExpand.id;
					// Each array ID defaults to 0, which is not a valid resource, so the intent
					// must carry all four for getStringArray() to succeed.
					final int filesResId = intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
					// Example: a missing FILENAME is null, and !"".equals(null) is true, so
					// SAVE_AFTER_EXPANDING alone decides and savePlaylist() then reports
					// ERROR_SAVING; only an empty string turns saving off.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						// Reported once here: the checks below pass over a cancelled request.
						expander = null;
					}
					else if (null == playlistToExpand)
					{
						// Nothing to expand.
					}
					else
					{
						final Resources resources = getResources();
						if (null == resources)
						{
							// No resources to expand from.
						}
						else
						{
							// The builder gets the source playlist's id and name, and the four
							// fields below are copied across, so only the tracks come from the
							// resource arrays.
							expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
							if (expander != null)
							{
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypesNames = resources.getStringArray(trackTypesResId);
								expander.directory = playlistToExpand.directory;
								expander.category = playlistToExpand.category;
								expander.description = playlistToExpand.description;
								expander.image = playlistToExpand.image;
								expandedList = expander.addTracks(filenames, titles, descriptions, trackTypesNames).build();
							}
						}
					}

					// Catches a CANCEL that arrives while addTracks() or build() is running.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
					else if (expandedList != null)
					{
						// The service is told before currentPlaylist is replaced and
						// PLAYLIST_EXPANDED is sent.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedList);

						if (expandedList != null)
						{
							Intent i = new Intent();
							i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedList;
							i.putExtra(getExtraPrefix() + "PLAYLIST_ID", expandedList.id);
							broadcaster.sendBroadcast(i);
						}

						// The save runs within the same request, so the status moves from EXPANDED
						// to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedList, filename);
					}
					else if (!cancelled)
					{
						// Reached when no list was built, for example when getResources() returned
						// null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				// savePlaylist() sets SAVING again itself, or sets ERROR_SAVING when there is no
				// playlist or filename.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Cancellation is handled in onStartCommand().
			}
		}
	}


	/**
	 * Runs on the main thread as each intent arrives, before it waits in the queue, so CANCEL can
	 * stop work the worker thread is already doing; the intent is still passed on to the
	 * superclass.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.PlaylistTaskState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}


}
