/*
 * Runs playlist work one request at a time on the IntentService worker thread: loading a saved
 * playlist from a file, expanding the current playlist with tracks from string-array resources,
 * and saving a playlist to a file. Each step records its status both in the volatile field and in
 * a private SharedPreferences file, so the static readers can report progress to other components
 * without a reference to the service. Outcomes go out as local broadcasts. A loaded or expanded
 * list becomes the static currentPlaylist just before its broadcast is sent. A CANCEL intent is
 * caught in onStartCommand on the main thread, where it sets a flag and cancels the running loader
 * or builder; the worker checks these after each step.
 */
package com.miritix.hlengiwemhlaba;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio545779_PlaylistManager extends IntentService
{
	/**
	 * Builds the LOAD request for startService, and onHandleIntent reads the filename back; since
	 * max age is 0 here, the one-day default in onHandleIntent only applies to LOAD intents built
	 * elsewhere.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent result = new Intent("com.miritix.hlengiwemhlaba.Audio545779.PlaylistManager.action.LOAD", null,
				context, Audio545779_PlaylistManager.class);
		result.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.FILENAME", playlistFilename);
		// a max age of 0 accepts a saved playlist of any age
		result.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return result;
	}
	
	// Provide the broadcasters with the current state
	private volatile PlaylistStatus		status				= PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing here resets it once it is true.
	 */
	private volatile boolean			cancelled;
	
	/**
	 * Holds the file task of the latest load or save; onStartCommand and onDestroy mark it
	 * cancelled from the main thread while the worker may still be using it.
	 */
	private volatile Playlist.PlaylistFile		loader;
	private volatile Playlist.PlaylistBuilder	expander;
	
	// current Playlist kept in memory
	private static Playlist		currentPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio545779_PlaylistManager()
	{
		super("Audio545779_PlaylistManager");
	}
	
	// Load the playlist asked for.
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Returns null on every outcome except a fresh read. The status set here (FRESH, STALE,
		// NOT_FOUND, ERROR_LOADING) is what broadcastPlaylistNotLoaded reports; a load that was
		// cancelled without failing leaves LOADING for onHandleIntent to replace.
		Playlist result = null;
		
		this.loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				// The clock is read before loading, so time spent loading doesn't count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long ageMillis = now - loader.timestamp;
					// Example: with the one-day default of 86,400,000 ms, a file stamped two days
					// ago has age 172,800,000 and is STALE. A timestamp later than now gives a
					// negative age, which is also STALE, and a maxAgeMillis of 0 or less skips the
					// check.
					if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis)))
					{
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the list before broadcastPlaylistLoaded makes it
						// the current playlist.
						AudioService.onPlaylistLoaded(result);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				else
					result = null;
			}
			catch (FileNotFoundException fex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex)
			{
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Callers must set the status before calling broadcastError or broadcastPlaylistNotLoaded,
	 * since both send the field's current value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		writeStatus("STATUS", newStatus);
	}
	
	private void writeStatus(String attrName, PlaylistStatus statusValue)
	{
		SharedPreferences prefs = getSharedPreferences("com.miritix.hlengiwemhlaba.Audio545779.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				// commit writes synchronously, so the stored status is in place before the
				// worker's next step runs.
				prefsEditor.putString(attrName, statusValue.name()).commit();
			}
		}
	}
	
	// Tell everyone what happened with the current playlist save.
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		// Fill intent with information describing the event
		intent.setAction("com.miritix.hlengiwemhlaba.Audio545779.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.FILENAME", filename);
		
		// Broadcast the Intent to all listeners.
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Used for every failure and cancellation; STATUS carries the reason, and FILENAME and
	 * PLAYLIST_ID are left out when null.
	 */
	private void broadcastError(String filename, String playlistIdAttempted)
	{
		Intent intent = new Intent();
		// Fill intent with information describing the event
		intent.setAction("com.miritix.hlengiwemhlaba.Audio545779.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.FILENAME", filename);
		if (playlistIdAttempted != null)
			intent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.PLAYLIST_ID", playlistIdAttempted);
		
		// Broadcast the Intent to all listeners.
		broadcastManager.sendBroadcast(intent);
	}
	
	// Read current status string from PlaylistManager's shared preferences file.
	/* package */static PlaylistStatus readStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when nothing has been stored yet; a stored name must match a
		// PlaylistStatus constant, because valueOf throws IllegalArgumentException otherwise.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.miritix.hlengiwemhlaba.Audio545779.PlaylistManager",
				MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * Common prefix of every action and broadcast name in this class; the extra keys begin
	 * differently and don't share it.
	 */
	public static String getActionPrefix()
	{
		return "com.miritix.hlengiwemhlaba.Audio545779.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING, as does an
		// IOException from save; only a completed save returns early with SAVED.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The file task is also kept in loader, and onDestroy leaves it running while the
			// status is SAVING.
			this.loader = new Playlist.PlaylistFile(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/* package */static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/* package */static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/* package */static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/* package */static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Set before any intent is handled, because every broadcast method sends through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// cancel unfinished tasks
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			// A pending or running load is marked CANCELLED unless a save is underway, so a save
			// is not cut short; the builder below is cancelled whatever the status.
			loader.state = Playlist.PlaylistFile.PlaylistTaskState.CANCELLED;
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent workIntent)
	{
		if (workIntent != null)
		{
			final String action = workIntent.getAction();
			// LOAD, EXPAND and SAVE run here one at a time on the worker thread, in the order they
			// were queued.
			if ("com.miritix.hlengiwemhlaba.Audio545779.PlaylistManager.action.LOAD".equals(action))
			{
				// Load the playlist
				setStatus(PlaylistStatus.LOADING);
				String filename = workIntent.getStringExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.FILENAME");
				
				// defaults to one day
				final long maxAge = workIntent.getLongExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				
				// A missing or empty filename is reported as ERROR_LOADING without touching any
				// file.
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist loadedList = loadPlaylist(filename, maxAge);
				// Cancellation is checked after loading and wins over any result, because CANCEL
				// can arrive on the main thread at any point. Otherwise a null list goes out as
				// PLAYLIST_NOT_LOADED, carrying the status loadPlaylist left.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (loadedList != null)
				{
					broadcastPlaylistLoaded(loadedList, filename);
				}
				else
				{
					broadcastPlaylistNotLoaded(filename);
				}
			}
			else if ("com.miritix.hlengiwemhlaba.Audio545779.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlistToExpand = currentPlaylist; // atomic assignment
				if (playlistToExpand != null)
				{
					// The id is captured up front so that error broadcasts name the playlist that
					// was asked for.
					final String expandedPlaylistId = playlistToExpand.id;
					// A missing resource-id extra yields 0, which names no resource, so
					// getStringArray below would throw Resources.NotFoundException.
					final int filesResId = workIntent.getIntExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = workIntent.getIntExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = workIntent.getIntExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = workIntent.getIntExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = workIntent.getStringExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.FILENAME");
					// Saving afterwards needs both the flag and a filename; a null filename passes
					// this test and then ends in ERROR_SAVING inside savePlaylist.
					final boolean doSaveAfterExpansion = (!"".equals(filename) && workIntent
							.getBooleanExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					Playlist expandedList;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						expandedList = null;
						// Reported once here: the checks below pass over a cancelled request.
						expander = null;
					}
					else if (playlistToExpand != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							this.expander = new Playlist.PlaylistBuilder(playlistToExpand.id,
									playlistToExpand.name);
							if (expander != null)
							{
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypesNames = resources.getStringArray(trackTypesResId);
								
								Playlist.PlaylistBuilder builder = expander;
								// The builder takes the source playlist's id, name, directory,
								// category, description and image; only the tracks come from the
								// four resource arrays, passed in the same order as their ids.
								builder.directory = playlistToExpand.directory;
								builder.category = playlistToExpand.category;
								builder.description = playlistToExpand.description;
								builder.image = playlistToExpand.image;
								expandedList = builder.addTracks(filenames, titles, descriptions, trackTypesNames).build();
							}
							else
							{
								expandedList = null;
							}
						}
						else
						{
							expandedList = null;
						}
					}
					else
					{
						expandedList = null;
					}
					
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
					else if (expandedList != null)
					{
						// Order matters: AudioService first, then the broadcast, which also makes
						// the expanded list current, and the optional save last, so listeners hear
						// of the expansion even if the save then fails.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedList);
						broadcastPlaylistExpanded(expandedList);
						if (doSaveAfterExpansion)
							savePlaylist(expandedList, filename);
					}
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				}
				else
				{
					// There is no current playlist to expand, so the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.miritix.hlengiwemhlaba.Audio545779.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again and then SAVED or ERROR_SAVING; it saves whatever
				// currentPlaylist holds at this moment.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, workIntent.getStringExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.miritix.hlengiwemhlaba.Audio545779.PlaylistManager.action.CANCEL".equals(workIntent.getAction()))
			{
				// handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// IntentService calls onStartCommand on the main thread before queuing the intent, so
		// CANCEL acts while earlier work is still running instead of waiting its turn.
		if ((intent != null) && "com.miritix.hlengiwemhlaba.Audio545779.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			this.cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistFile.PlaylistTaskState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf() without a start id stops the service outright rather than after the queue
			// drains, and onDestroy then runs.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename)
	{
		if (loadedPlaylist != null)
		{
			Intent intent = new Intent();
			// Fill intent with information describing the event
			intent.setAction("com.miritix.hlengiwemhlaba.Audio545779.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist
			// gets the new list.
			currentPlaylist = loadedPlaylist;
			intent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
			
			// Broadcast the Intent to all listeners.
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
	{
		if (expandedPlaylist != null)
		{
			Intent intent = new Intent();
			// Fill intent with information describing the event
			intent.setAction("com.miritix.hlengiwemhlaba.Audio545779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			currentPlaylist = expandedPlaylist;
			intent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			
			// Broadcast the Intent to all listeners.
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		// Fill intent with information describing the event
		intent.setAction("com.miritix.hlengiwemhlaba.Audio545779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Include some info in the Intent Extras
		intent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.miritix.hlengiwemhlaba.PlaylistManager.extra.FILENAME", filename);
		
		// Broadcast the Intent
		broadcastManager.sendBroadcast(intent);
	}
}
