/*
 * Runs the two track-info lookups end to end under Robolectric. MetadataFetchTask is checked
 * against a local HTTP server that serves a stream's status page, and LocalInfoTask against
 * shadowed media tags. Each lookup gets a fresh Calls recorder, the task is started, and await
 * pumps the main looper until the call that ends the lookup arrives. Every listener call is kept
 * in order, so a failure shows up as its "uri code" string followed by a null result.
 */
package com.miritix.hlengiwemhlaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The track-info lookups run as the screens run them: execute, then wait for the listener. */
@RunWith(RobolectricTestRunner.class)
public class InfoTaskTest {

    /** Records the listener calls in order; the last call ends the lookup. */
    private static final class Calls implements MetadataFetchTask.LoaderListener, TrackInfoListener {
        /**
         * Synchronized because the task's callbacks and the test thread that reads the list may
         * not be the same thread. Failures are stored as strings and results as the objects
         * themselves, so the whole list compares against one Arrays.asList.
         */
        final List<Object> calls = Collections.synchronizedList(new ArrayList<Object>());
        /**
         * Volatile so the polling loop in await sees the write. onFailure leaves it unset, because
         * a failure is followed by a result call, and that later call ends the lookup.
         */
        volatile Thread endThread;

        @Override
        public void onFailure(String uri, int code) {
            calls.add(uri + " " + code);
        }

        @Override
        public void onMetadataLoaded(StreamMetadata metadata) {
            calls.add(metadata);
            endThread = Thread.currentThread();
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            calls.add(trackInfo);
            endThread = Thread.currentThread();
        }

        Calls await() throws InterruptedException {
            // Polls for up to 10 seconds. Each round idles the main looper so that results posted
            // to it are delivered, and the 5 ms sleep gives the task's own thread time to run.
            long deadline = System.currentTimeMillis() + 10000;
            while (endThread == null && System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(5);
            }
            // This fails on a timeout, when endThread is still null, and also when the ending call
            // ran off the main thread.
            assertSame(Looper.getMainLooper().getThread(), endThread);
            return this;
        }
    }

    private static Calls fetch(String uri) throws InterruptedException {
        Calls calls = new Calls();
        new MetadataFetchTask(calls).execute(new String[]{uri});
        return calls.await();
    }

    @Test
    public void streamStatusPageIsParsedAndBadRepliesAreKeptByUri() throws Exception {
        final AtomicReference<String> page = new AtomicReference<>();
        // Port 0 lets the system pick a free loopback port, so runs never clash over a fixed one.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /7.html is served, yet the URI names the stream path. A parsed result therefore
        // shows that the task fetched the status page from the stream's host and port.
        server.createContext("/7.html", exchange -> {
            // The page is read on every request, so setting it between fetches changes the next
            // reply.
            byte[] body = page.get().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String uri = "http://localhost:" + server.getAddress().getPort() + "/;stream.mp3";
        try {
            page.set("<html><head></head><body>3,1,7,100,2,128,Radio One, Live</body></html>");
            StreamMetadata metadata = (StreamMetadata) fetch(uri).calls.get(0);
            assertEquals("Radio One, Live", metadata.getName());
            // The numbers arrive as current, online, peak, max, unique, bitrate. From
            // 3,1,7,100,2,128 the task yields currentListeners 3, online 1, peakListeners 7,
            // maxListeners 100, uniqueListeners 2 and bitrate 128. The name is the rest of the
            // line, comma included.
            assertEquals(Arrays.asList(1, 3, 2, 7, 100, 128), Arrays.asList(metadata.online,
                    metadata.currentListeners, metadata.uniqueListeners, metadata.peakListeners,
                    metadata.maxListeners, metadata.bitrate));

            // A reply with no body is not a status page (-1); a body that is no status line is -3.
            page.set("ICY 200 OK");
            // This reply has no body element at all, so the code is -1; as with each failure, a
            // null result follows.
            assertEquals(Arrays.asList(uri + " -1", null), fetch(uri).calls);
            page.set("<html><body>Not a status line</body></html>");
            assertEquals(Arrays.asList(uri + " -3", null), fetch(uri).calls);
            // The field count is right, but the bitrate reads 128kbps, so a field that is not a
            // number also gives -3.
            page.set("<html><body>3,1,7,100,2,128kbps,Radio</body></html>");
            assertEquals(Arrays.asList(uri + " -3", null), fetch(uri).calls);
        } finally {
            // Stopping the server here leaves nothing listening on the port for the last fetch.
            server.stop(0);
        }
        // No reply at all is not a bad page: a code the screens do not keep.
        assertEquals(Arrays.asList(uri + " -2", null), fetch(uri).calls);
    }

    @Test
    public void localFileTagsReachTheListenerOrNullWhenUnreadable() throws Exception {
        // The shadow returns these three tags only for this exact path.
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        // Makes opening the broken path throw, as opening an unreadable file would.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/broken.mp3"),
                new IllegalArgumentException("unreadable"));

        Calls tagged = new Calls();
        new LocalInfoTask(tagged).execute(new String[]{"/music/tagged.mp3"});
        TrackInfo info = (TrackInfo) tagged.await().calls.get(0);
        assertEquals(Arrays.asList("Artist", "Album", "2001"), Arrays.asList(info.artist, info.album, info.year));

        Calls broken = new Calls();
        new LocalInfoTask(broken).execute(new String[]{"/music/broken.mp3"});
        // Exactly one call, with a null TrackInfo, and no failure call before it.
        assertEquals(Collections.singletonList(null), broken.await().calls);
    }
}
