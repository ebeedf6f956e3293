/*
 * Drives each of the four playlist managers with the intents a screen sends and checks two
 * results: the broadcasts they post through LocalBroadcastManager and the STATUS each writes to
 * its own shared preferences. startManager must run before intent, send or status, since it sets
 * prefix and manager, which all three build on. send starts one command, then pumps the main
 * looper until the named broadcast arrives, keeping the command's earlier broadcasts for
 * inspection. Playlists are prepared with Playlist builders and PlaylistFile, so saved and
 * expanded results can be compared by content.
 */
package com.miritix.hlengiwemhlaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The four playlist managers driven by intents as the screens send them; results in broadcasts and the STATUS pref. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Every extra key is this prefix plus a name such as FILENAME, STATUS or PLAYLIST_ID.
	 */
	private static final String X = "com.miritix.hlengiwemhlaba.PlaylistManager.extra.";
	/**
	 * One file name shared by the tests, written to and read from the app's private files.
	 */
	private static final String FILE = "Audio545788_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main looper by the receiver; send clears it before each command.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Holds every manager started in a test, so tearDown destroys all of them and not just the
	 * last one.
	 */
	private final List<ServiceController<? extends IntentService>> managers = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private ServiceController<? extends IntentService> manager;
	private String prefix;
	private int startId;

	@After
	public void tearDown() {
		// A single call drops the receiver for every filter that startManager registered it with.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (ServiceController<? extends IntentService> m : managers)
			m.destroy();
	}

	private void startManager(Class<? extends IntentService> type) {
		// Action and preference names follow the class name with underscores turned into dots. For
		// example, Audio545788_PlaylistManager gives
		// com.miritix.hlengiwemhlaba.Audio545788.PlaylistManager.
		prefix = "com.miritix.hlengiwemhlaba." + type.getSimpleName().replace("_", ".");
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(prefix + ".broadcast." + name);
		// An intent matches a filter only if the filter lists every category the intent carries,
		// so broadcasts in the default category need this.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Only created, not started; commands reach the manager later through send.
		manager = Robolectric.buildService(type).create();
		managers.add(manager);
	}

	private Intent intent(String action, String filename) {
		// An explicit intent to the manager's own class, with the action built as prefix, then
		// .action., then the name.
		Intent intent = new Intent(prefix + ".action." + action, null, app, manager.get().getClass());
		// A null name leaves FILENAME out, as the CANCEL intent does.
		if (filename != null)
			intent.putExtra(X + "FILENAME", filename);
		return intent;
	}

	/** Hands the manager the intent as the system does (its worker thread runs it) and waits for the broadcast named last. */
	private Intent send(Intent intent, String last) throws InterruptedException {
		// Cleared so that a broadcast left over from an earlier command cannot end this wait.
		broadcasts.clear();
		// Each command gets a higher start id than the ones before it.
		manager.withIntent(intent).startCommand(0, ++startId);
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			// LocalBroadcastManager delivers on the main looper, so broadcasts reach the list only
			// after it is idled.
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent broadcast : broadcasts)
				if (broadcast.getAction().equals(prefix + ".broadcast." + last))
					return broadcast;
			// Passes until the 10 second deadline, then fails with the name of the broadcast that
			// never came.
			assertTrue("timed out waiting for " + last, System.currentTimeMillis() < deadline);
			Thread.sleep(5);
		}
	}

	private String status() {
		// Each manager's preferences file is named by its prefix; this returns null until the
		// manager writes a status.
		return app.getSharedPreferences(prefix, Context.MODE_PRIVATE).getString("STATUS", null);
	}

	/** The playlist as a screen hands it to its manager before EXPAND: its key and id, no tracks. */
	private Playlist template() {
		// Built from the context with a path and a playlist id, as a screen builds it.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.path = "Audio545788/playlist_1";
		builder.playlistId = "com.miritix.hlengiwemhlaba.Audio545788";
		return builder.build();
	}

	private Playlist tracks() {
		// Uses the template's id and name, so the result passes isSameAs against the template; the
		// four arrays supply its tracks.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(template().id, template().name);
		return builder.withResources(app, R.array.Audio545788_track_files, R.array.Audio545788_track_titles,
				R.array.Audio545788_track_descriptions, R.array.Audio545788_track_types).build();
	}

	private Playlist readFile(String filename) throws Exception {
		// load must come before read, because read builds the playlist from what load took in.
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, filename);
		return file.read(app);
	}

	@Test
	public void audio545779LoadsASavedPlaylist() throws Exception {
		// Saved before the manager starts so that LOAD finds the file.
		Playlist saved = tracks();
		new Playlist.PlaylistFile(saved).save(app, FILE);
		startManager(Audio545779_PlaylistManager.class);
		// 86400000 ms is one day, far older than the file just written, so the load counts as
		// FRESH.
		Intent load = intent("LOAD", FILE).putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
		Intent loaded = send(load, "PLAYLIST_LOADED");
		assertEquals(FILE, loaded.getStringExtra(X + "FILENAME"));
		assertEquals(saved.id, loaded.getStringExtra(X + "PLAYLIST_ID"));
		assertEquals("FRESH", status());
		assertTrue(Audio545779_PlaylistManager.getCurrentPlaylist().sameContent(saved));
	}

	private Intent expand(String filename) {
		// The four array resource ids the manager reads the tracks from.
		return intent("EXPAND", filename).putExtra(X + "FILES_RES_ID", R.array.Audio545788_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio545788_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio545788_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio545788_track_types);
	}

	@Test
	public void audio545788ExpandsFromItsArraysAndSaves() throws Exception {
		startManager(Audio545788_PlaylistManager.class);
		Playlist template = template();
		// The manager expands its current playlist, so the key-only template must be set first.
		Audio545788_PlaylistManager.setCurrentPlaylist(template);
		Intent expand = expand(FILE).putExtra(X + "SAVE_AFTER_EXPANDING", true);
		assertEquals(FILE, send(expand, "PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
		// send kept every broadcast of this command, and EXPANDED is the first of them, ahead of
		// SAVED.
		assertEquals(prefix + ".broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals(template.id, broadcasts.get(0).getStringExtra(X + "PLAYLIST_ID"));
		assertEquals("SAVED", status());
		Playlist expanded = Audio545788_PlaylistManager.getCurrentPlaylist();
		assertTrue(expanded.isSameAs(template) && expanded.sameContent(tracks()));
		assertEquals("Night Song", expanded.getItem(2).title);
		assertTrue(readFile(FILE).sameContent(expanded));
	}

	@Test
	public void eachManagerHandsThePlayingServiceTheExpandedPlaylist() throws Exception {
		// One playing service is shared by all four managers; each round gives it a fresh key-only
		// template.
		ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
		try {
			for (Class<? extends IntentService> type : new Class[] {Audio545779_PlaylistManager.class, Audio545788_PlaylistManager.class,
					Audio545798_PlaylistManager.class, Audio545803_PlaylistManager.class}) {
				startManager(type);
				Playlist template = template();
				player.get().setPlaylist(template);
				// The static setter is reached by reflection because the loop knows each class
				// only as an IntentService. setAccessible lets the call through even if the method
				// is not public.
				Method setCurrent = type.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
				setCurrent.setAccessible(true);
				setCurrent.invoke(null, template);
				// An empty file name and no save flag, so only EXPANDED is awaited.
				send(expand(""), "PLAYLIST_EXPANDED");
				// The service's playlist now holds the tracks, which shows the expansion reached
				// it; the class name labels any failure.
				assertTrue(type.getName(), player.get().getPlaylist().sameContent(tracks()));
			}
		} finally {
			player.destroy();
		}
	}

	@Test
	public void audio545798SavesItsCurrentPlaylist() throws Exception {
		startManager(Audio545798_PlaylistManager.class);
		Playlist playlist = tracks();
		Audio545798_PlaylistManager.setCurrentPlaylist(playlist);
		// SAVE writes the current playlist to the file named in FILENAME.
		assertEquals(FILE, send(intent("SAVE", FILE), "PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
		assertEquals("SAVED", status());
		Playlist read = readFile(FILE);
		assertTrue(read.isSameAs(playlist) && read.sameContent(playlist));
	}

	@Test
	public void audio545803CancelStopsItAndItsQueuedLoad() throws Exception {
		new Playlist.PlaylistFile(tracks()).save(app, FILE);
		startManager(Audio545803_PlaylistManager.class);
		// Started directly rather than through send, because nothing is awaited after CANCEL.
		manager.withIntent(intent("CANCEL", null)).startCommand(0, ++startId);
		assertTrue(shadowOf(manager.get()).isStoppedBySelf());
		// The file exists, yet the LOAD sent after CANCEL ends in ERROR with CANCELLED_LOADING, so
		// the cancel also stops the load queued behind it.
		assertEquals("CANCELLED_LOADING", send(intent("LOAD", FILE), "ERROR").getStringExtra(X + "STATUS"));
		assertEquals("CANCELLED_LOADING", status());
	}

	@Test
	public void loadErrors() throws Exception {
		startManager(Audio545788_PlaylistManager.class);
		// An empty file name is reported through the ERROR broadcast.
		assertEquals("ERROR_LOADING", send(intent("LOAD", ""), "ERROR").getStringExtra(X + "STATUS"));
		assertEquals("ERROR_LOADING", status());
		// A missing file is reported through PLAYLIST_NOT_LOADED instead.
		assertEquals("NOT_FOUND", send(intent("LOAD", FILE), "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
		assertEquals("NOT_FOUND", status());
		new Playlist.PlaylistFile(tracks()).save(app, FILE);
		// The pause makes the saved file older than the 1 ms limit below, so the load reports
		// STALE.
		Thread.sleep(5);
		Intent tooOld = intent("LOAD", FILE).putExtra(X + "MAX_AGE_MILLISECS", 1L);
		assertEquals("STALE", send(tooOld, "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
		assertEquals("STALE", status());

		// A file that is no playlist: each manager reports it and leaves LOADING behind.
		OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
		out.write("not a playlist".getBytes("UTF-8"));
		out.close();
		for (Class<? extends IntentService> type : new Class[] {Audio545779_PlaylistManager.class, Audio545788_PlaylistManager.class,
				Audio545798_PlaylistManager.class, Audio545803_PlaylistManager.class}) {
			startManager(type);
			// Unreadable content goes out through PLAYLIST_NOT_LOADED with ERROR_LOADING, unlike
			// the empty name, which used ERROR.
			assertEquals(type.getName(), "ERROR_LOADING", send(intent("LOAD", FILE), "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
			assertEquals("ERROR_LOADING", status());
		}
	}
}
