/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. Every step records a
 * PlaylistStatus in a volatile field and in shared preferences, so the static helpers can report
 * progress to callers that have no service instance. The last loaded or expanded playlist is kept
 * in a static field: expand and save requests work on it, and a successful load or expand replaces
 * it. Cancel requests are caught in onStartCommand on the main thread and mark the in-flight
 * loader or expander, which the worker checks after the work returns.
 */
package com.miritix.hlengiwemhlaba;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio545803_PlaylistManager extends IntentService {

    // Actions
    private static final String ACTION_LOAD = "com.miritix.hlengiwemhlaba.Audio545803.PlaylistManager.action.LOAD";
    /**
     * Each ACTION_ constant, request or broadcast, starts with the string returned by
     * getActionPrefix.
     */
    private static final String ACTION_SAVE = "com.miritix.hlengiwemhlaba.Audio545803.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.miritix.hlengiwemhlaba.Audio545803.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.miritix.hlengiwemhlaba.Audio545803.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "com.miritix.hlengiwemhlaba.Audio545803.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.miritix.hlengiwemhlaba.Audio545803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.miritix.hlengiwemhlaba.Audio545803.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.miritix.hlengiwemhlaba.Audio545803.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_MANAGER_ERROR = "com.miritix.hlengiwemhlaba.Audio545803.PlaylistManager.broadcast.ERROR";
    // Extras for intents
    static final String EXTRA_FILENAME = "com.miritix.hlengiwemhlaba.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent falls back to DEFAULT_MAX_AGE_MILLISECS.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.miritix.hlengiwemhlaba.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.miritix.hlengiwemhlaba.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miritix.hlengiwemhlaba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.miritix.hlengiwemhlaba.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.miritix.hlengiwemhlaba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miritix.hlengiwemhlaba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.miritix.hlengiwemhlaba.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MANAGER_STATUS = "com.miritix.hlengiwemhlaba.PlaylistManager.extra.STATUS";
    // Default values
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours
    // Threaded loading and expansion
    private volatile boolean cancelled;
    /**
     * Holds the file task for both loading and saving. It is written on the worker thread and read
     * on the main thread by onStartCommand and onDestroy, which is why it is volatile.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    // Store the currently loaded playlist
    private static Playlist currentPlaylist;
    // Sharedpreferences
    private static final String PREFS_NAME = "com.miritix.hlengiwemhlaba.Audio545803.PlaylistManager";
    /**
     * Holds the enum constant's name; readStatus turns it back with valueOf, which throws
     * IllegalArgumentException for a name that matches no constant.
     */
    private static final String PREFS_STATUS = "STATUS"; // String; use valueOf to convert to PlaylistStatus
    // Playlist status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Local broadcast manager
    private LocalBroadcastManager broadcaster;

    public Audio545803_PlaylistManager() {
        // The string names the IntentService worker thread.
        super("Audio545803_PlaylistManager");
    }

    /* Utility method for creating intents for loading playlists. */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio545803_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness check, so a load built here accepts
        // a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /* Load a playlist from a file. */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns a playlist only when the file loaded, was not cancelled and passed the age
        // check; every other path returns null and leaves the reason in status.
        Playlist result = null;
        // Load the playlist from a file
        loader = new Playlist.PlaylistFile();
        // Do the loading
        if (loader != null) {
            try {
                // The time is taken before the load, so age is measured from when this call
                // started. Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now
                // give age > maxAge, so the result is STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load sets no status here and keeps LOADING; onHandleIntent then sees
                // loader.isCancelled() and records CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age, meaning a timestamp later than now, is treated as stale just
                    // like an old file.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it in currentPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    // This covers a load that reports failure without throwing.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first or a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /* Read the current manager status from shared preferences. */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        String name;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null && pref.contains(PREFS_STATUS)) {
            name = pref.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    /* Return the prefix of the Audio545803_PlaylistManager actions. */
    public static String getActionPrefix() {
        return "com.miritix.hlengiwemhlaba.Audio545803.PlaylistManager.";
    }

    /* Set the current playlist. */
    static void setCurrentPlaylist(Playlist playlist) {
        // The next expand or save request uses this reference.
        currentPlaylist = playlist;
    }

    /* Utility method for saving a playlist to a file. */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, so onDestroy, which skips the loader while status is
            // SAVING, does not cancel a save in progress.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // The early return keeps a successful save from reaching the error lines below; an
                // IOException falls through to them.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each transition updates both the volatile field read on this instance and the preference
     * read by the static helpers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(PREFS_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /* Write a status value to shared preferences. */
    private void storeStatus(String key, PlaylistStatus statusValue) {
        // Store the status so it can be read from other activities or services
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, statusValue.name());
                // commit writes at once, so a readStatus call made right after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends status.name() as the reason, so callers must call setStatus first; the filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_MANAGER_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /* Return a reference to the currently loaded playlist. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /* Check if a playlist is currently being expanded (e.g. by a different activity). */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, so it answers for any caller holding a context, even when no
        // service instance exists.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /* Check if a playlist is currently being loaded or expanding (e.g. by a different activity). */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus result = readStatus(context);
        return (result == PlaylistStatus.LOADING
                || result == PlaylistStatus.EXPANDING);
    }

    /* Check if a playlist is currently being saved or expanding (e.g. by a different activity). */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus result = readStatus(context);
        return (result == PlaylistStatus.SAVING
                || result == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this field. IntentService runs onCreate before it hands any
        // intent to onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks unfinished work as cancelled when the service stops. The loader is left alone while
     * status is SAVING, so a save is not cut short.
     */
    @Override
    public void onDestroy() {
        // Cancel the processing if necessary
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistFile.PlaylistTaskState.CANCELLED;
            }
        }
        // Only a builder that is still pending or running is cancelled.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first, so isLoadingOrExpanding reports true while the file is
            // read.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // An empty or missing filename is an error, reported without trying to load.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation wins over the result: even if a playlist was read and status was set to
            // FRESH, the status becomes CANCELLED_LOADING and currentPlaylist is left unchanged.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                if (playlist != null) {
                    // Notify the requester that the playlist has been loaded
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist replaces the shared current one before the broadcast
                        // goes out, so a receiver calling getCurrentPlaylist sees it.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(i);
                    }
                } else {
                    // No valid playlist was loaded
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra tells the receiver why nothing loaded, for example STALE or
                    // NOT_FOUND.
                    i.putExtra(EXTRA_MANAGER_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(i);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            Playlist playlist;
            final boolean saveAfterExpanding;
            // Expansion builds a new playlist from currentPlaylist plus tracks taken from four
            // string-array resources.
            setStatus(PlaylistStatus.EXPANDING);
            // Extract parameters for expanding the playlist
            Playlist oldPlaylist = currentPlaylist;
            // With no current playlist there is nothing to expand, so an error is reported at
            // once.
            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                final String oldPlaylistId = oldPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a filename other than ""; a null filename passes
                // this test, and savePlaylist later rejects it with ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Expand the playlist from an intent
                if (cancelled) {
                    // The cancelled flag was set by an earlier CANCEL; the request is reported as
                    // cancelled without building anything.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    playlist = null;
                    // Reported once here: the checks below pass over a cancelled request.
                    expander = null;
                } else {
                    if (oldPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder takes the old id and name; description, directory,
                            // category and image are copied across, then the parallel resource
                            // arrays supply the tracks.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                String[] filesArray = res.getStringArray(filesResId);
                                String[] titlesArray = res.getStringArray(titlesResId);
                                String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                String[] trackTypesArray = res.getStringArray(trackTypesResId);
                                expander.description = oldPlaylist.description;
                                expander.directory = oldPlaylist.directory;
                                expander.category = oldPlaylist.category;
                                expander.image = oldPlaylist.image;
                                playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                // A cancel that arrives during addTracks or build marks the expander, and the
                // built playlist is thrown away even if it is complete.
                if (expander != null && expander.isCancelled()) {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else if (playlist != null) {
                    // Playlist expanded successfully
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the new playlist before currentPlaylist is replaced
                    // and the expanded broadcast is sent.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        // Notify the requester that the playlist has been expanded
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(i);
                    }
                    // Save the playlist?
                    if (saveAfterExpanding) savePlaylist(playlist, filename);
                } else if (!cancelled) {
                    // Could not expand the playlist!
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Reached when building returned null or resources were unavailable, and no
                    // cancel was seen.
                    broadcastError(null, oldPlaylistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING if currentPlaylist or the filename
            // is unusable.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves the shared current playlist, not one carried in the intent.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL can mark work that the worker
     * thread is already doing. The cancelled flag is never reset, so any request this instance
     * handles afterwards is reported as cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.PlaylistTaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy cancelling whatever is still
                // pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super and queued; onHandleIntent does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
