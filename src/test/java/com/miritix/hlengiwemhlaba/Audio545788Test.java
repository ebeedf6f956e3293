/*
 * Drives Audio545788 through its UI, with the real AudioService behind it. setUp gives Host two
 * packaged assets and one device path, then waits until the list shows all three rows. Helpers lay
 * out the list and then tap rows, pick context menu items by group id, or choose options menu
 * items, giving Host time after each action. Assertions read the screen's views, the running
 * service, toasts, started intents and saved state. close() destroys any screen left open, because
 * a test may replace the controller.
 */
package com.miritix.hlengiwemhlaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Audio545788 as a user runs it, on the real playback service and playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio545788Test {
    /**
     * Provides the app, media fixtures and the running services for the whole test.
     */
    private Host host;
    private ActivityController<Audio545788> controller;
    /**
     * Kept in step with controller; a test that rebuilds or rotates the screen must reassign both.
     */
    private Audio545788 screen;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Two asset tracks and one device path make the three rows that setUp waits for.
        host.media("Audio545788/playlist_1", new String[]{"morning_song.ogg", "evening_song.ogg"},
                new String[]{"/sdcard/Music/night_song.ogg"}, 3000);
        controller = Robolectric.buildActivity(Audio545788.class,
                new Intent(Intent.ACTION_MAIN).setClassName(host.app, Audio545788.class.getName())).setup();
        screen = controller.get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list fills after setup returns, so the tests start only once all three items are
        // there.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
    }

    /** A screen left open would keep its receivers on the process-wide LocalBroadcastManager. */
    @After
    public void close() {
        // A screen that is already destroyed is skipped, so it is never torn down twice.
        if (!screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run(200);
    }

    /**
     * Rows are reached by adapter position, which needs a layout pass first.
     */
    private void tapRow(int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // RecyclerView creates view holders only during layout. Without these two calls,
        // findViewHolderForAdapterPosition returns null and the click below throws.
        list.measure(0, 0);
        list.layout(0, 0, 320, 480);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        host.run(200);
    }

    /**
     * Builds the row's real context menu and returns its first item in the given group. In these
     * tests, group 6 opens track info, 4 shares and 1 sets the ringtone.
     */
    private MenuItem contextItem(int row, int group) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 320, 480);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // A group with no item fails the test here instead of passing null on to
        // onContextItemSelected.
        throw new AssertionError("no context menu item in group " + group);
    }

    /**
     * Calls the activity's handler directly, as the framework would after a menu pick, then gives
     * Host time for the result.
     */
    private void contextChoice(int row, int group) {
        screen.onContextItemSelected(contextItem(row, group));
        host.run(300);
    }

    /**
     * Uses the options menu Robolectric built for the screen, so the item carries its real checked
     * and action-view state.
     */
    private void option(int id) {
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(id));
        host.run(300);
    }

    @Test
    public void opensWithTitleTracksAndControls() {
        assertEquals("Songs", screen.getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        // "No track" is the caption before anything has played.
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void tapPlaysAndTheControlsFollow() {
        // Row 1 is the second asset, so the service should report Evening Song.
        tapRow(1);
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Evening Song", service.getTrackTitle());
        // The total time of 0:03 matches the 3000 passed to media in setUp.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called with fromUser true, just as a drag to 2000 would call it, so the
        // screen seeks the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run(100);
        // ">=" allows for playback moving on during the 100 given to Host after the seek.
        assertTrue(service.getPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        View time = screen.findViewById(R.id.time_current);
        // The current time's visibility is sampled before waiting; while paused it is expected to
        // change within 600.
        int shown = time.getVisibility();
        host.run(600);
        assertTrue(time.getVisibility() != shown);
        // From index 1, next moves to 2 and prev returns to 1, so neither step wraps around.
        click(R.id.next);
        assertEquals(2, service.getPlaylist().currentIndex());
        click(R.id.prev);
        assertEquals(1, service.getPlaylist().currentIndex());
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void shuffleAndRepeatShowToastsAndAreSaved() {
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        int off = ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor();
        // The tint's red channel is expected to rise by more than 64 when shuffle turns on. The
        // failure message prints both colours in hex.
        click(R.id.indicator_shuffle);
        int on = ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor();
        assertTrue("off " + Integer.toHexString(off) + ", on " + Integer.toHexString(on),
                Color.red(on) - Color.red(off) > 64);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Repeat cycles on each click: the first gives single-song repeat, the second all songs,
        // which the service then reports as ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
        // Both modes are changed through the options menu before the restart, so the check below
        // sees those values and not the clicked ones.
        option(R.id.shuffle_mode_off);
        option(R.id.repeat_mode_single);

        // A new activity is built without an intent after the old one is destroyed. The restored
        // modes can therefore only come from saved state.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio545788.class).setup();
        screen = controller.get();
        host.run(300);
        // onPrepareOptionsMenu is called by hand so the checked items reflect the saved modes
        // before they are read.
        screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoDialogShowsTheAssetsTags() throws Exception {
        // Tags are set on the first asset, which row 0 plays, before its info is asked for.
        host.tags("Audio545788/playlist_1/morning_song.ogg", "Hlengiwe", "Dawn", "2019");
        // The dialog appears only after the lookup ends, so the test waits until it has a title
        // view.
        contextChoice(0, 6);
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Morning Song", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Hlengiwe", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Dawn", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2019", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        assertEquals("A song to start the day", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void trackInfoAskedForJustBeforeARotationShowsAfterIt() {
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the lookup is still running when the screen turns
        // The lookup is started just before the rotation, while the override holds the task back.
        screen.onContextItemSelected(contextItem(0, 6));
        controller = Host.rotate(controller, 3);
        screen = controller.get();
        // After the rotation, the dialog must be shown again on the new screen with the looked-up
        // title.
        host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals("Morning Song", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        // Sharing from row 1's context menu names that row's track, and not what is playing.
        contextChoice(1, 4);
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Evening Song", share.getStringExtra(Intent.EXTRA_TEXT));

        // After row 0 starts playing, the options menu's share names the current track.
        tapRow(0);
        option(R.id.share);
        assertEquals("Listening to Morning Song", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneAsksForStorageThenSetsIt() {
        // Setting a ringtone first asks for storage permission; the test reads that request from
        // the shadow activity.
        contextChoice(0, 1);
        String storage = "android.permission.WRITE_EXTERNAL_STORAGE";
        assertEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(storage);
        // The result is delivered with the request code the screen used, as the framework would
        // after the user grants it.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{storage}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The ringtone is set in the background, so the test waits until the system default is no
        // longer null.
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        assertTrue(String.valueOf(ringtone), ringtone != null && ringtone.toString().startsWith("content://media/"));
    }

    @Test
    public void refreshReExpandsAndStopStops() {
        // A track is played first, so the refresh runs while playback is active.
        tapRow(0);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh item's action view is expanded while the refresh runs and collapses when it
        // ends, which the next line waits for.
        assertTrue(refresh.isActionViewExpanded());
        host.runUntil(() -> !refresh.isActionViewExpanded());
        // After the refresh the manager's stored status is SAVED, and the list still holds the
        // same three items.
        assertEquals(PlaylistStatus.SAVED, Audio545788_PlaylistManager.readStatus(screen));
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        option(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.service(AudioService.class).getPlaybackState());
    }
}
