/*
 * Runs Audio545798 against Host with a playlist of one asset, one device file and one stream.
 * open() adds the media, builds a screen, keeps its controller in screens and gives Host time to
 * load. Rows are reached after a layout pass. choose() long-presses a row and clicks the matching
 * entry in the dialog that lists the context menu. Tests that need a fresh screen call open()
 * again. A rotation swaps the controller held in screens, so close() destroys every screen still
 * in use.
 */
package com.miritix.hlengiwemhlaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Audio545798 as a user meets it, with the host running its services. */
@RunWith(RobolectricTestRunner.class)
public class Audio545798Test {
    /**
     * The port in this URL is the one the info test serves its status page on, so the stream
     * lookup reaches that server.
     */
    private static final String STREAM = "http://localhost:8798/live";
    private final Host host = new Host();
    /**
     * Every screen built by open(), or swapped in by a rotation, is listed here so close() can
     * destroy it.
     */
    private final List<ActivityController<Audio545798>> screens = new ArrayList<>();

    /**
     * Each call adds the media again and builds one more screen; the new screen is the one
     * returned.
     */
    private Audio545798 open() throws Exception {
        host.media("Audio545798/playlist_2", new String[]{"bell_tone.ogg"},
                new String[]{"/sdcard/Music/drum_tone.ogg", STREAM}, 60000);
        screens.add(Robolectric.buildActivity(Audio545798.class, new Intent(host.app, Audio545798.class)).setup());
        host.run(1000);
        return screens.get(screens.size() - 1).get();
    }

    /** Leaves the screens, so that their receivers stop listening to the broadcasts of later tests. */
    @After
    public void close() {
        for (ActivityController<Audio545798> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    /**
     * The child index matches the adapter position only while the list starts at its top, which
     * holds for a freshly laid-out list.
     */
    private static View row(Audio545798 activity, int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(index);
    }

    /** Long-presses a row and picks the context menu item with the given label. */
    private void choose(Audio545798 activity, int index, String label) {
        // The long press shows the context menu as an AlertDialog list, which is read back as the
        // latest dialog.
        row(activity, index).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // Each entry whose title equals the label is clicked. If none matches, nothing is clicked
        // and the test fails later at its assertions.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (label.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        host.run(500);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTracksExpandedAndSavedByItsManager() throws Exception {
        Audio545798 activity = open();
        assertEquals("Radio", activity.getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Hill Radio", text(row(activity, 2), R.id.row_title));
        assertEquals(PlaylistStatus.SAVED, Audio545798_PlaylistManager.readStatus(activity));
        // The manager is expected to have written its playlist file into the app's files
        // directory.
        assertTrue(new File(activity.getFilesDir(), "Audio545798_playlist.json").exists());
    }

    @Test
    public void tapPlaysThroughTheServiceAndTheControlsFollow() throws Exception {
        Audio545798 activity = open();
        AudioService service = host.service(AudioService.class);
        // Row 0 is the asset Bell Tone; next moves on to the device file Drum Tone.
        row(activity, 0).performClick();
        host.run(300);
        assertTrue(service.isPlaying());
        assertEquals("Bell Tone", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        activity.findViewById(R.id.pause).performClick();
        host.run(300);
        assertTrue(service.isPaused());
        activity.findViewById(R.id.next).performClick();
        host.run(300);
        assertEquals("Drum Tone", service.getTrackTitle());
        activity.findViewById(R.id.stop).performClick();
        host.run(300);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // After stop, the play button shows again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoShowsTheStreamStatusPageAndTheLocalFileTags() throws Exception {
        HttpServer server = Host.statusPage(8798, () -> "<html><body>5,1,9,100,4,128,Hill Radio FM</body></html>");
        Audio545798 activity = open();
        try {
            // The server is stopped in finally, so the port is freed even if choose throws.
            choose(activity, 2, "Track info");
        } finally {
            server.stop(0);
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The expected text pairs the line's fields: 5 listeners, 4 unique, 9 peak, 100 maximum
        // and 128 kbps, with the last field as the stream title shown under the row's title.
        assertEquals("Hill Radio\n\nHill Radio FM", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbps",
                text(info.getWindow().getDecorView(), R.id.shoutcast_text));

        // A fresh screen: Robolectric prepares a managed dialog only when it first creates it.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/drum_tone.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Drummers");
        // Row 1 is the device file, whose artist comes from the metadata set just above.
        choose(open(), 1, "Track info");
        View local = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Drum Tone", text(local, R.id.title_text));
        assertEquals("Drummers", text(local, R.id.artist_text));
        assertEquals("A drum kept on the device", text(local, R.id.description_text));
        // For a local file there is no status page, so the stream text is hidden.
        assertEquals(View.GONE, local.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoAskedForJustBeforeARotationEndsAfterIt() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the lookup is still running when the screen turns
        choose(open(), 0, "Track info");
        // The rotated controller takes the place of the first one in screens, so close() destroys
        // the live screen and not the old one.
        screens.add(Host.rotate(screens.remove(0), 3));
        host.runUntil(() -> ShadowToast.getLatestToast() != null);
        // The toast names the row's track, Bell Tone, after the lookup ends on the rotated screen.
        assertEquals("Could not get the track info of Bell Tone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheChosenTrackOrTheCurrentOne() throws Exception {
        Audio545798 activity = open();
        choose(activity, 2, "Share");
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // For the stream row, the shared text adds the stream's URL after the title.
        assertEquals("Listening to Hill Radio " + STREAM, sent.getStringExtra(Intent.EXTRA_TEXT));

        // After a stop the menu's share names the screen's current track.
        row(activity, 1).performClick();
        host.run(300);
        activity.findViewById(R.id.stop).performClick();
        host.run(300);
        // A RoboMenuItem carrying only the share id is enough for the handler, which picks by id.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Drum Tone", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
