/*
 * Exercises the audio cache service against a loopback HTTP server whose four paths give a full
 * track, an HTML page, a 404 and an endless slow stream. The service is created and bound by hand;
 * commands reach it through onStartCommand with an ever-growing start id. Helper services it
 * starts are built once per class by pump() and handed their intents, as the system would. Tests
 * wait on local broadcasts captured by a receiver, and on files and cache item states, through
 * waitFor(), which pumps, sleeps and fails after ten seconds.
 */
package com.miritix.hlengiwemhlaba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The audio cache service driven by intents and binding, with its helper services, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String PREFIX = "com.miritix.hlengiwemhlaba.";
	/**
	 * Prefix of every extra key the service reads and writes.
	 */
	private static final String X = PREFIX + "extra.";
	/**
	 * 100000 bytes, filled in setUp with a repeating 0 to 255 pattern so a byte-by-byte compare
	 * catches bytes out of order.
	 */
	private static final byte[] TRACK = new byte[100000];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, so a helper started twice gets both intents on the same instance.
	 */
	private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<>();
	/**
	 * Every captured broadcast in arrival order; awaitBroadcast clears the list after each match.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Counted down in tearDown to end the slow response loop.
	 */
	private final CountDownLatch endSlowResponse = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	/**
	 * Shared by command() and pump(), so every start command gets a new id.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < TRACK.length; i++)
			TRACK[i] = (byte) i;
		// Port 0 takes a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/track.mp3", ex -> respond(ex, 200, "audio/mpeg", TRACK));
		// A 200 with an HTML content type, which the download must reject by its type.
		server.createContext("/page.mp3", ex -> respond(ex, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
		server.createContext("/missing.mp3", ex -> respond(ex, 404, "text/plain", new byte[0]));
		server.createContext("/slow.mp3", ex -> {
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A length of 0 makes the response chunked, so the client never learns where it ends.
			ex.sendResponseHeaders(200, 0);
			try (OutputStream out = ex.getResponseBody()) {
				// A chunk at a time until the test ends, so the download is still running when it is cancelled.
				do {
					out.write(TRACK, 0, 1000);
					out.flush();
				} while (!endSlowResponse.await(20, TimeUnit.MILLISECONDS));
			}
			catch (Exception e) { /* the client went away */ }
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();

		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"})
			filter.addAction(PREFIX + "AudioCache.broadcast." + name);
		filter.addAction(PREFIX + "AudioCacheLoader.broadcast.LOADED");
		// An intent matches only if all its categories are in the filter, so adding the default
		// category lets broadcasts carry it or none.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		startCacheService();
	}

	@After
	public void tearDown() {
		// Done first so the slow handler stops writing before the server is stopped.
		endSlowResponse.countDown();
		// In tests that destroy and restart the service, this is the restarted instance.
		controller.destroy();
		for (ServiceController<? extends Service> helper : helpers.values())
			helper.destroy();
		server.stop(0);
	}

	private static void respond(com.sun.net.httpserver.HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// A length of -1 tells HttpServer there is no body; 0 would make the response chunked.
		ex.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	@SuppressWarnings("unchecked")
	private void startCacheService() {
		// Only created, never started; the binder gives the test direct access to the service
		// instance for its method calls.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class));
		service = binder.service.get();
	}

	private void command(String action, String extra, String value) {
		Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
		if (extra != null)
			intent.putExtra(X + extra, value);
		// Each command goes through the service's onStartCommand as if started by the system.
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	/** Runs the main looper and hands every service started meanwhile its intent, as the system would. */
	private void pump() throws Exception {
		// Runs queued main thread work first, since that work may start helper services.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			String name = started.getComponent().getClassName();
			ServiceController<? extends Service> helper = helpers.get(name);
			if (helper == null) {
				// Built with the first intent that names it, then kept in helpers.
				helper = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create();
				helpers.put(name, helper);
			}
			helper.withIntent(started).startCommand(0, ++startId);
			// A helper may itself post work or start services, so the looper runs again before the
			// next intent.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void waitFor(BooleanSupplier condition) throws Exception {
		// Ten seconds from the first call; the check is made on each pass, so a condition that
		// never holds fails with "timed out".
		long deadline = System.currentTimeMillis() + 10000;
		pump();
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			// Downloads run on other threads, so real time must pass between checks.
			Thread.sleep(5);
			pump();
		}
	}

	/** The last broadcast of the service with this name and FILENAME or FROM_URI, waited for. */
	private Intent awaitBroadcast(String name, String fileOrUri) throws Exception {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			for (Intent intent : broadcasts)
				if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + name)
						&& (fileOrUri == null || fileOrUri.equals(intent.getStringExtra(X + "FILENAME"))
						|| fileOrUri.equals(intent.getStringExtra(X + "FROM_URI")) || fileOrUri.equals(intent.getStringExtra(X + "FILE"))))
					found[0] = intent;
			return found[0] != null;
		});
		// Clears all captured broadcasts, matching or not, so a later wait sees only new ones.
		broadcasts.clear();
		return found[0];
	}

	private boolean downloadNotificationShown() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
	}

	@Test
	public void downloadCachesTheFileAndDeleteRemovesIt() throws Exception {
		String uri = base + "/track.mp3";
		command("DOWNLOAD", "FROM_URI", uri);
		Intent downloaded = awaitBroadcast("DOWNLOADED", uri);
		String path = downloaded.getStringExtra(X + "TO_PATH");
		// The DOWNLOADED broadcast reports the same path the service gives for the URI.
		assertEquals(service.getItemPath(uri), path);
		assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
		// No temp file is left once the download completes.
		assertFalse(new File(service.getItemTempPath(uri)).exists());
		assertTrue(service.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
		// The download notification is gone once the download completes.
		assertFalse(downloadNotificationShown());

		command("DELETE", "FROM_URI", uri);
		assertEquals(path, awaitBroadcast("DELETED", uri).getStringExtra(X + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
		// A deleted item goes back to READY rather than being dropped from the map.
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);

		// A delete that ends after the service is gone still reports the file deleted.
		command("DOWNLOAD", "FROM_URI", uri);
		awaitBroadcast("DOWNLOADED", uri);
		command("DELETE", "FROM_URI", uri);
		// Destroyed straight after the command, so the delete finishes after the service is gone.
		controller.destroy();
		assertEquals(path, awaitBroadcast("DELETED", uri).getStringExtra(X + "TO_PATH"));
		assertFalse(new File(path).exists());
		// A new service, so tearDown destroys a live one.
		startCacheService();
	}

	@Test
	public void savedCacheFileLoadsInANewService() throws Exception {
		service.select("a.dat");
		awaitBroadcast("ERROR", null); // a.dat does not exist yet
		service.setItemFlag("k", true);
		// Both a flag and a number with a state are set, to check that each survives the round
		// trip through the file.
		service.setItemNumberWithState("k", 42, CacheItem.CacheState.DOWNLOADED);
		command("SAVE_CACHE", null, null);
		awaitBroadcast("SAVED", "a.dat");
		// Saved in the app's private files directory.
		assertTrue(app.getFileStreamPath("a.dat").exists());

		// A new process: the service starts again with no map in memory.
		controller.destroy();
		AudioCacheService.registerCache("a.dat", null);
		startCacheService();
		service.setItemNumber("n", 7); // in memory before the first file is selected: merged into it
		service.select("a.dat");
		awaitBroadcast("LOADED", "a.dat");
		// Values written before the save are read back from the file.
		CacheItem item = service.getCacheItem("k");
		assertTrue(item.pinned);
		assertEquals(42, item.number);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertEquals(7, service.getCacheItem("n").number);
		// An explicit load of the same file gives the same values.
		command("LOAD_CACHE", "FILENAME", "a.dat");
		awaitBroadcast("LOADED", "a.dat");
		assertEquals(42, service.getCacheItem("k").number);

		// A load that ends after its file stopped being the current one is dropped; the file loads again later.
		service.select("b.dat");
		awaitBroadcast("ERROR", null); // b.dat does not exist yet
		command("LOAD_CACHE", "FILENAME", "a.dat");
		// The loader's own LOADED is awaited, since the dropped load sends no AudioCache LOADED
		// broadcast.
		waitFor(() -> broadcasts.stream().anyMatch(i -> i.getAction().equals(PREFIX + "AudioCacheLoader.broadcast.LOADED")));
		service.select("a.dat");
		// With no FILENAME, the load takes the current file, which is now a.dat again.
		command("LOAD_CACHE", null, null);
		awaitBroadcast("LOADED", "a.dat");
	}

	@Test
	public void selectSavesTheCurrentFileAndMergeAndDeleteTakesInAnother() throws Exception {
		// old.dat does not exist yet, so its load reports an error.
		service.select("old.dat");
		awaitBroadcast("ERROR", null);
		service.setItemFlag("u1", true);
		service.select("shared.dat"); // saves old.dat, then loads shared.dat (missing)
		// Both hold only once old.dat is saved and the empty map of shared.dat has taken over.
		waitFor(() -> app.getFileStreamPath("old.dat").exists() && !service.hasItem("u1"));
		service.setItemNumber("u2", 5);

		service.mergeAndDelete("old.dat");
		// The merged file is reported as loaded under its own name.
		awaitBroadcast("LOADED", "old.dat");
		// u1 comes from old.dat; u2 was set in the current map and is kept.
		assertTrue(service.isCached("u1"));
		assertEquals(5, service.getCacheItem("u2").number);
		// The merged file is deleted after the merge, so the test waits for it.
		waitFor(() -> !app.getFileStreamPath("old.dat").exists());
		// A file merged once is never asked for again, and the merged map is the one saved as shared.dat.
		service.mergeAndDelete("old.dat");
		// No helper was started for the second merge.
		assertNull(shadowOf(app).peekNextStartedService());
		command("SAVE_CACHE", null, null);
		awaitBroadcast("SAVED", "shared.dat");
	}

	@Test
	public void downloadErrors() throws Exception {
		// Offline: nothing is queued and no download notification is left behind.
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored for the rest of the test.
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// download returns false when offline, before any helper is started.
		assertFalse(service.download(base + "/track.mp3"));
		pump();
		assertNull(shadowOf(app).peekNextStartedService());
		assertFalse(downloadNotificationShown());
		shadowOf(connectivity).setActiveNetworkInfo(network);

		String missing = base + "/missing.mp3";
		command("DOWNLOAD", "FROM_URI", missing);
		Intent error = awaitBroadcast("ERROR", missing);
		// The HTTP status appears in the error message.
		assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("404"));
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(missing).state);

		String page = base + "/page.mp3";
		// enqueueDownload returns true, so the HTML type is caught only during the download.
		assertTrue(service.enqueueDownload(page, false, false, null));
		assertTrue(awaitBroadcast("ERROR", page).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
		// Nothing is kept at the final path for a rejected file.
		assertFalse(new File(service.getItemPath(page)).exists());
		assertFalse(service.isCached(page));

		String slow = base + "/slow.mp3";
		service.download(slow);
		// Waits until bytes reach the temp file, so the cancel hits a running download.
		waitFor(() -> new File(service.getItemTempPath(slow)).length() > 0);
		service.cancelDownload(slow);
		// The cancel removes the temp file, writes no final file and clears the notification.
		waitFor(() -> service.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);
		assertFalse(new File(service.getItemTempPath(slow)).exists());
		assertFalse(new File(service.getItemPath(slow)).exists());
		assertFalse(downloadNotificationShown());
	}
}
