package com.miritix.hlengiwemhlaba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Robolectric as the app's host: it runs the services that the app starts and binds, as Android would, and
 * registers the media of the app's tracks with the shadow MediaPlayer (Robolectric plays only registered sources).
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, keyed by class name, so binding, service() and delivered
     * intents all reach the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by every service here; each delivered intent gets the next id, starting at 1.
     */
    private int startId;

    Host() {
        // An asset's descriptor differs at each open; its offset in the package names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // AudioService is bindable from the start.
        bindable(AudioService.class);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("ogg", "audio/ogg");
    }

    /** Makes bindService reach a running instance of the service. */
    void bindable(Class<? extends Service> type) {
        // onBind runs once, here; every later bindService gets this same binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                controller(type).get().onBind(new Intent(app, type)));
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(controller(type).get());
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            // create() runs onCreate once; later lookups reuse the running instance.
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return controller;
    }

    /** Registers the playlist's asset tracks and the given files or URLs as playable media of the given length. */
    void media(String assetFolder, String[] assets, String[] others, int durationMs) throws IOException {
        for (String asset : assets) {
            // The data source goes through the transform set in the constructor, so its key is
            // "asset@" plus the asset's offset, which matches whatever the app opens for that
            // asset.
            try (AssetFileDescriptor afd = app.getAssets().openFd(assetFolder + "/" + asset)) {
                // A preparation delay of 0 lets the shadow player prepare at once.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
            }
        }
        for (String other : others) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(other), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        }
    }

    /** Gives an asset the artist, album and year tags that MediaMetadataRetriever reads. */
    void tags(String asset, String artist, String album, String year) throws IOException {
        try (AssetFileDescriptor afd = app.getAssets().openFd(asset)) {
            // The asset name is the full path in the package, not relative to a folder as in
            // media().
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        }
    }

    /** Serves a stream server's status page, /7.html, on a port of this machine; the caller stops the server. */
    static HttpServer statusPage(int port, Supplier<String> page) throws IOException {
        // Loopback only, so nothing outside this machine reaches the page; a backlog of 0 leaves
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /**
     * Turns the screen as a rotation does, showing the managed dialog again from the saved state: Android saves the
     * dialogs that showDialog manages, which Robolectric's showDialog keeps apart, so they are added to the state here.
     * Lookups held by the test run again in the new screen.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> rotate(ActivityController<T> controller, int dialogId) {
        Bundle state = new Bundle();
        // Pause and stop come before saving, in the order Android uses on a rotation.
        controller.pause().stop().saveInstanceState(state);
        Bundle dialogs = new Bundle();
        // These are the keys under which Activity saves its managed dialogs;
        // onRestoreInstanceState reads them to show the dialog again.
        dialogs.putIntArray("android:savedDialogIds", new int[]{dialogId});
        // The dialog must be showing: getDialogById then has it to save.
        dialogs.putBundle("android:dialog_" + dialogId, shadowOf(controller.get()).getDialogById(dialogId).onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);
        controller.destroy();
        // Drops any executor override so lookups from the new screen run on the default executor.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Same activity class and intent; setup(state) takes the new screen through creation with
        // the saved state, up to resumed.
        return Robolectric.buildActivity((Class<T>) controller.get().getClass(), controller.getIntent()).setup(state);
    }

    /** Runs as run() does until the condition holds, for ten seconds at most. */
    void runUntil(BooleanSupplier condition) {
        // 200 rounds of 50 ms give the ten seconds; the condition is checked before each round.
        // Running out of time returns quietly and leaves the failure to the caller's asserts.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            run(50);
        }
    }

    /** Delivers the started services' intents and runs the main looper, its clock going with real time. */
    void run(long millis) {
        long end = System.nanoTime() + millis * 1000000L;
        // Runs at least one pass, even for 0 ms.
        do {
            // Takes every queued start before idling. Starts made while the looper idles are
            // delivered on the next pass.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    controller(type).get().onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    // The intent names a class that cannot be loaded.
                    throw new IllegalStateException(e);
                }
            }
            // 10 ms of looper clock and then 10 ms of real sleep, so posted delays keep pace with
            // the background threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and stops early.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.nanoTime() < end);
    }
}
