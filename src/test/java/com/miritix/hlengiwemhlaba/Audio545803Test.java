/*
 * Drives the Audio545803 screen under Robolectric, with a Host that runs the services it starts
 * and registers its media. Each test calls launch(), which registers one asset and the stream as
 * 3-second media, builds the activity, and runs started services and the looper for a second. Rows
 * are reached by forcing a layout of the list. Text on the screen or in a dialog is read through
 * text(). Context menu picks are faked with RoboMenuItems whose group and id choose the action and
 * the row. Every launched controller is kept in screens so close() can destroy it after the test.
 */
package com.miritix.hlengiwemhlaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Audio545803 as the user meets it: launched, its rows tapped, its context and options menus used. */

@RunWith(RobolectricTestRunner.class)
public class Audio545803Test {
    /**
     * Registered as playable in launch() and expected verbatim in the share text; its port, 45803,
     * is the one the status page test serves on.
     */
    private static final String STREAM = "http://localhost:45803/;stream.ogg";
    private final Host host = new Host();
    /**
     * A rotation swaps its entry for the new controller, so close() destroys the live screen
     * rather than the one already destroyed.
     */
    private final List<ActivityController<Audio545803>> screens = new ArrayList<>();

    private Audio545803 launch() throws Exception {
        // Media must be registered before the activity is built, since the shadow player opens
        // only registered sources; the 3000 ms here is what shows as 0:03 once a track plays.
        host.media("Audio545803/playlist_3", new String[]{"sunrise_hymn.ogg"}, new String[]{STREAM}, 3000);
        ActivityController<Audio545803> screen = Robolectric.buildActivity(Audio545803.class,
                new Intent(host.app, Audio545803.class)).setup();
        screens.add(screen);
        // Gives the started services and the looper a second, so the playlist is built and saved
        // before any assertion reads the screen or the files directory.
        host.run(1000);
        return screen.get();
    }

    /** Screens left open would keep their receivers on the process-wide LocalBroadcastManager. */
    @After
    public void close() {
        for (ActivityController<Audio545803> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    /**
     * The list gets no layout pass in a test on its own; measuring and laying it out at an exact
     * 480x800 creates view holders for the three rows, so findViewHolderForAdapterPosition does
     * not return null for them.
     */
    private static View row(Audio545803 activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns null for a view that is not VISIBLE, so a test can assert that a section of a dialog
     * is hidden, as the stream figures are for an asset.
     */
    private static String text(Object owner, int id) {
        View view = owner instanceof Dialog ? ((Dialog) owner).findViewById(id) : ((Audio545803) owner).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /**
     * The item id carries the row position and the group id the action; the tests use group 6 for
     * track info and group 4 for share.
     */
    private static RoboMenuItem contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void playlistIsExpandedFromItsArraysAndSavedByItsManager() throws Exception {
        Audio545803 activity = launch();
        assertEquals("Hymns", activity.getTitle().toString());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // Row 2, the third row, is the stream entry.
        assertEquals("Hymn Radio", ((TextView) row(activity, 2).findViewById(R.id.row_title)).getText().toString());
        assertTrue(new File(host.app.getFilesDir(), "Audio545803_playlist.json").exists());
    }

    @Test
    public void tappingATrackPlaysItAndTheStopButtonStopsIt() throws Exception {
        Audio545803 activity = launch();
        row(activity, 0).performClick();
        host.run(500);
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Sunrise Hymn", text(activity, R.id.track_title));
        // 3000 ms registered in launch() is shown as 0:03.
        assertEquals("0:03", text(activity, R.id.time_total));
        // The play button is hidden while a track plays and shown again once it stops.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        activity.findViewById(R.id.stop).performClick();
        host.run(300);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoShowsTheStreamStatusPageAndTheAssetTags() throws Exception {
        // The body's fields are shown in the dialog: the first, 4, as listeners, the fifth, 3, as
        // unique listeners, and the last as the text under the stream's title.
        HttpServer server = Host.statusPage(45803, () -> "<html><body>4,1,9,50,3,128,Morning Praise</body></html>");
        try {
            Audio545803 activity = launch();
            activity.onContextItemSelected(contextItem(6, 2));
            host.run(1000);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The title text joins the stream name and the now-playing text with two platform line
            // separators.
            String separator = System.getProperty("line.separator");
            assertEquals("Hymn Radio" + separator + separator + "Morning Praise", text(dialog, R.id.title_text));
            assertTrue(text(dialog, R.id.shoutcast_text).contains("Listeners: 4 (3 unique)"));
            dialog.dismiss();
            // Robolectric prepares a managed dialog only when it creates it (Android on every showDialog).
            activity.removeDialog(2);

            // The asset's tags are read from the asset itself; the stream's figures are gone.
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
            // The metadata is keyed by descriptor, start offset and length, the same form the
            // retriever builds when it opens the asset, so the transform above makes both keys
            // "asset@" plus the offset.
            try (AssetFileDescriptor afd = host.app.getAssets().openFd("Audio545803/playlist_3/sunrise_hymn.ogg")) {
                ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
            }
            // Row 0 is the asset track, whose info comes from its tags, with no status page
            // lookup.
            activity.onContextItemSelected(contextItem(6, 0));
            host.run(1000);
            dialog = ShadowDialog.getLatestDialog();
            assertEquals("Sunrise Hymn", text(dialog, R.id.title_text));
            assertEquals("Choir", text(dialog, R.id.artist_text));
            assertEquals("A hymn for the morning", text(dialog, R.id.description_text));
            // Null here means the stream section is hidden, not that it is empty.
            assertEquals(null, text(dialog, R.id.shoutcast_text));
        } finally {
            // Stopped in finally so port 45803 is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void trackInfoAskedForJustBeforeARotationShowsAfterIt() throws Exception {
        // A no-op executor keeps the AsyncTask from ever running; Host.rotate resets the executor,
        // so the held lookup runs in the new screen.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the lookup is still running when the screen turns
        launch().onContextItemSelected(contextItem(6, 0));
        // Dialog id 3 is the managed dialog saved into the state that the new screen is restored
        // from.
        screens.add(Host.rotate(screens.remove(0), 3));
        // Polls for at most ten seconds, until the restored dialog holds its title view.
        host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals("Sunrise Hymn", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void shareSendsTheStreamAddressAndWhatIsPlaying() throws Exception {
        Audio545803 activity = launch();
        // Sharing the stream row adds the stream address after its name.
        activity.onContextItemSelected(contextItem(4, 2));
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Hymn Radio " + STREAM, share.getStringExtra(Intent.EXTRA_TEXT));

        row(activity, 0).performClick();
        host.run(500);
        // Once a track plays, the options menu share sends only what is playing, with no address.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Sunrise Hymn", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
