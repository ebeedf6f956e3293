package com.miritix.hlengiwemhlaba;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio545779 as a user runs it: its list, and the track-info lookup through its own callbacks
 * (Audio545779_MetadataFetchListener, Audio545779_TrackInfoLoadCallback, Audio545779_TrackInfoFallback,
 * Audio545779_UnableToLoadTrackInfoToast),
 * its stream's status page served here on the port that the stream's URL names.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio545779Test {
    /**
     * The status page is served on the port this URL names, so this port and the one passed to
     * Host.statusPage must match.
     */
    private static final String STREAM = "http://localhost:18779/live";

    private Host host;
    private ActivityController<Audio545779> controller;
    private Audio545779 screen;
    private RecyclerView list;
    private HttpServer server;
    /**
     * The field is volatile because the server answers on its own thread while the tests change
     * the page.
     */
    private volatile String statusPage;
    /**
     * Counts status page fetches, to show that a bad page is not fetched again.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        server = Host.statusPage(18779, () -> {
            statusRequests.incrementAndGet();
            return statusPage;
        });
        host = new Host();
        // This gives three rows, which the tests use by index: the asset at row 0, the local file
        // at row 1 and the stream at row 2.
        host.media("Audio545779/playlist_1", new String[]{"river_song.ogg"},
                new String[]{"/sdcard/Music/rain_song.ogg", STREAM}, 3000);
        controller = Robolectric.buildActivity(Audio545779.class,
                new Intent(Intent.ACTION_MAIN).setClassName(host.app, Audio545779.class.getName())).setup();
        screen = controller.get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list fills asynchronously, so setUp waits until all three rows are in.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // Rows have view holders only once the list is measured and laid out.
        list.measure(0, 0);
        list.layout(0, 0, 320, 480);
    }

    /** The screen is closed so that its receivers do not outlive the test. */
    @After
    public void tearDown() {
        // stop(0) ends the server at once, so the port is free for the next test.
        server.stop(0);
        controller.pause().stop().destroy();
    }

    /** Chooses "Track info" in the row's context menu. */
    private void askTrackInfo(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        // This relies on Track info being the first item of the row's context menu.
        screen.onContextItemSelected(menu.getItem(0));
    }

    /** Chooses "Track info" in the row's context menu and waits for the info dialog. */
    private Dialog trackInfo(int row) {
        askTrackInfo(row);
        // The latest dialog may first be the getting-info one. Waiting for the title field waits
        // for the info dialog itself.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A hidden field reads as "", so an absent tag that is hidden compares as empty.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    @Test
    public void opensWithItsTitleAndTracks() {
        assertEquals("Live", screen.getTitle().toString());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Hlengiwe Radio",
                ((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void trackInfoShowsTheAssetsTags() throws Exception {
        host.tags("Audio545779/playlist_1/river_song.ogg", "Hlengiwe", "Waters", "2020");
        Dialog dialog = trackInfo(0);
        assertEquals("River Song", text(dialog, R.id.title_text));
        assertEquals("Hlengiwe Waters 2020", text(dialog, R.id.artist_text) + " " + text(dialog, R.id.album_text)
                + " " + text(dialog, R.id.year_text));
        assertEquals("A song by the river", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoAskedForJustBeforeARotationShowsAfterIt() {
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the lookup is still running when the screen turns
        askTrackInfo(0);
        // The screen turns while the lookup is still pending, and the info must still appear on
        // the new screen.
        controller = Host.rotate(controller, 3);
        screen = controller.get();
        host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals("River Song", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void streamInfoShowsTheStatusPageAndABadPageIsNotAskedForAgain() {
        // Read by the assertions below: current 12, online 1, peak 40, maximum 100, unique 9,
        // bitrate 128 kbit/s, name "Hlengiwe FM".
        statusPage = "<html><body>12,1,40,100,9,128,Hlengiwe FM</body></html>";
        Dialog dialog = trackInfo(2);
        assertEquals("Hlengiwe Radio\n\nHlengiwe FM", text(dialog, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        dialog.dismiss();

        // A page that is no status line is kept as the last bad one: the info shows the item alone, and the next
        // lookup does not ask the server again. (Robolectric prepares a managed dialog only when it creates it, so
        // the screen's info fields are read here.)
        statusPage = "<html><body>Not a status line</body></html>";
        // Two lookups run here: the first fetches the bad page and the second must not fetch it
        // again.
        for (int lookup = 0; lookup < 2; lookup++) {
            trackInfo(2).dismiss();
            assertEquals("Hlengiwe Radio|", screen.trackInfoTitle + "|" + screen.trackInfoShoutcast);
        }
        assertEquals(STREAM, screen.lastBadStreamUri);
        // One request was for the good page and one for the bad page; the second bad lookup added
        // none.
        assertEquals(2, statusRequests.get());
    }

    @Test
    public void unreadableAssetFallsBackToTheItemAndNoItemGivesAToast() {
        // The asset is gone from the package: the item's own title and description are shown.
        ((PlaylistAdapter) list.getAdapter()).getItem(0).uri = "gone.ogg";
        Dialog dialog = trackInfo(0);
        assertEquals("River Song", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.artist_text));
        assertEquals("A song by the river", text(dialog, R.id.description_text));
        dialog.dismiss();

        // With no track to look up, the getting-info dialog says the info cannot be got.
        screen.showDialog(3);
        host.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}
