/*
 * Drives the playback service directly through onStartCommand, with a two-track asset playlist
 * whose tracks are registered as 1000 ms media with no preparation delay. A receiver turns each
 * playback broadcast into a short string in heard: the state name, "seek" with the position, the
 * now-playing text, the error message, or the bare action name for a track change. heard() checks
 * that sequence and clears it. The service is reached through its binder, and send() runs the main
 * looper after each intent so queued broadcasts arrive before the checks.
 */
package com.miritix.hlengiwemhlaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playback service driven by intents as the screens send them, with the broadcasts the screens receive. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.miritix.hlengiwemhlaba.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Cleared by heard() after each check, so every check sees only what followed the last one.
     */
    private final List<String> heard = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        for (String file : new String[]{"morning_song.ogg", "evening_song.ogg"}) {
            try (AssetFileDescriptor afd = app.getAssets().openFd("Audio545788/playlist_1/" + file)) {
                // MediaInfo(1000, 0) gives each track a 1000 ms length and no preparation delay,
                // so each plays to completion after 1000 ms of looper time.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action name without the prefix picks how the broadcast is recorded; a
                // missing seek position shows as -1.
                String action = intent.getAction().substring((P + "broadcast.").length());
                heard.add(action.equals("STATE_CHANGED") ? intent.getStringExtra(P + "extra.STATE")
                        : action.equals("POSITION_CHANGED") ? "seek " + intent.getIntExtra(P + "extra.SEEK_POSITION", -1)
                        : action.equals("NOW_PLAYING_TEXT_CHANGED") ? intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
                        : action.equals("ERROR") ? intent.getStringExtra(P + "extra.ERROR_MESSAGE") : action);
            }
        }, filter);
        // Created and bound but never started; each intent is handed to onStartCommand by send().
        service = (AudioService) ((ServiceBinder<?>) Robolectric.buildService(AudioService.class).create().get()
                .onBind(new Intent(P + "audio.action.START"))).service.get();
    }

    private static Playlist twoTracks() {
        // The playlist id is a screen class name; the notification's tap intent is checked to open
        // that class.
        return new Playlist.PlaylistBuilder(P + "Audio545788", "Audio545788/playlist_1").addTracks(
                new String[]{"morning_song.ogg", "evening_song.ogg"}, new String[]{"Morning", "Evening"},
                new String[]{"", ""}, new String[]{"ASSET", "ASSET"}).build();
    }

    private void send(String action, int trackIndex) {
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", trackIndex), 0, 1);
        // Broadcasts are delivered on the main looper, so they reach heard only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void heard(String... expected) {
        assertEquals(Arrays.asList(expected), heard);
        heard.clear();
    }

    @Test
    public void playsPausesResumesSeeksSkipsAndStopsWithBroadcastsAndNotification() {
        Playlist playlist = twoTracks();
        service.setPlaylist(playlist);
        send(P + "audio.action.PLAY", 0);
        heard("Preparing", "TRACK_CHANGED", "Morning", "Playing");
        assertEquals(1000, service.getDuration());
        // The foreground notification's tap intent opens the playlist's screen with a flag and the
        // track to play.
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(P + "Audio545788", tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));
        assertEquals(0, tap.getIntExtra("AutoPlayTrack", -1));

        send(service.pauseAction(), 0);
        // A track index of -1 resumes the paused track: "Playing" follows with no "Preparing".
        send(service.playAction(), -1);
        // The seek broadcast is queued, so the looper runs again before the check.
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        heard("Paused", "Playing", "seek 500");
        assertEquals(500, service.getPosition());

        send(service.nextAction(), 0);
        heard("Preparing", "TRACK_CHANGED", "Evening", "Playing");
        // Back from Evening to Morning, so the playlist's index is 0 again.
        send(service.previousAction(), 0);
        heard("Preparing", "TRACK_CHANGED", "Morning", "Playing");
        assertEquals(0, playlist.currentIndex());

        send(service.stopAction(), 0);
        heard("Stopped");
        assertFalse(service.hasTrack());
        // With no track, the position is -1.
        assertEquals(-1, service.getPosition());
        assertEquals(null, shadowOf(app.getSystemService(android.app.NotificationManager.class))
                .getNotification(R.id.audio_playback_notification));
    }

    @Test
    public void completionMovesOnByRepeatMode() {
        Playlist playlist = twoTracks();
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Playback starts on index 1, the last track.
        send(service.playAction(), 1);
        // Each step runs 1000 ms, one track length: with ONE_TRACK index 1 restarts; with
        // ALL_TRACKS it wraps to 0; with OFF, 0 moves on to 1; then, still OFF, the last track
        // ends and playback stops.
        String[] expected = {"1 Playing", "0 Playing", "1 Playing", "1 Stopped"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF, Playlist.RepeatMode.OFF};
        for (int i = 0; i < expected.length; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertEquals(expected[i], playlist.currentIndex() + " " + service.getPlaybackState());
            if (i < modes.length) {
                service.setRepeatMode(modes[i]);
            }
        }
    }

    @Test
    public void playIntentLoadsAMissingPlaylistAndManagersHandOverTheirs() throws Exception {
        Playlist loaded = twoTracks();
        PendingIntent load = PendingIntent.getService(app, 0, new Intent("load").setClass(app, AudioCacheService.class), 0);
        // With no playlist loaded, a play intent that names a playlist and a load intent sends
        // that intent.
        service.onStartCommand(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", loaded.id).putExtra(P + "extra.PLAYLIST_LOAD_INTENT", load), 0, 1);
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        // The playlist is handed back through the static hook and played from index 1 once the
        // looper runs.
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());
        assertEquals("1 Playing", loaded.currentIndex() + " " + service.getPlaybackState());

        // The same playlist again: taken up with the track in the player, which goes on.
        Playlist expanded = twoTracks();
        // A new object with the same id replaces the playlist while index 1 and playback carry on.
        AudioService.onPlaylistExpanded(expanded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(expanded, service.getPlaylist());
        assertEquals("1 Playing", expanded.currentIndex() + " " + service.getPlaybackState());

        // A track the player cannot open.
        heard.clear();
        // The local path is not registered with the shadow player, so it cannot be opened.
        service.setPlaylist(new Playlist.PlaylistBuilder("other", "other").addTracks(new String[]{"/no/such.ogg"},
                new String[]{"Nothing"}, new String[]{""}, new String[]{"LOCAL"}).build());
        send(service.playAction(), 0);
        // The first "Stopped" comes before "Preparing", so the running track stops before the new
        // one is prepared; the failure then stops playback and reports the error with the track's
        // title.
        heard("Stopped", "Preparing", "TRACK_CHANGED", "Nothing", "Stopped", "Unable to play Nothing");
    }
}
