package com.miritix.hlengiwemhlaba;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service the screens bind to (action START) and start with the play, pause, stop,
 * previous and next actions. It plays one Playlist with MediaPlayer, moves on by the playlist's
 * repeat and shuffle modes when a track completes, tells the screens by local broadcasts, and runs
 * in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /** Broadcast by name; the screens parse it with valueOf, so the names keep this case. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.miritix.hlengiwemhlaba.";
    private static final String ACTION_PREFIX = PREFIX + "audio.action.";
    private static final String EXTRA_PREFIX = PREFIX + "extra.";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

    /** The running service, which the managers' calls reach on the main thread. */
    private static AudioService instance;

    /** The track an auto start plays. */
    public int startIndex;
    /** Whether the service plays startIndex when the playlist it asked its manager for arrives. */
    private boolean autoStart;
    /** The id of the playlist asked for by a play intent's load intent. */
    private String pendingPlaylistId;

    private Playlist playlist;
    /** The track in the player; null when stopped. */
    private AudioItem currentItem;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private int playerType;
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;

    /** A manager has loaded a playlist: a service that plays the same playlist, or waits for it, takes it up. */
    static void onPlaylistLoaded(Playlist playlist) {
        takeUpOnMainThread(playlist);
    }

    /** A manager has expanded a playlist: a service that plays the same playlist, or waits for it, takes it up. */
    static void onPlaylistExpanded(Playlist playlist) {
        takeUpOnMainThread(playlist);
    }

    private static void takeUpOnMainThread(final Playlist playlist) {
        // Posted to the main looper, so takeUp runs on the thread of the lifecycle and player
        // callbacks, whatever thread the manager calls from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The service may have been destroyed between the post and the run.
                if (instance != null && playlist != null) {
                    instance.takeUp(playlist);
                }
            }
        });
    }

    private void takeUp(Playlist loaded) {
        if (loaded.isSameAs(playlist)) {
            // The new instance keeps the track in the player and the modes.
            final int index = currentItem != null ? loaded.indexOfUri(currentItem.uri) : playlist.currentIndex();
            // A URI that is not in the loaded list (-1) falls back to the old index.
            loaded.setCurrentIndex(index != -1 ? index : playlist.currentIndex());
            loaded.repeatMode = playlist.repeatMode;
            loaded.shuffleMode = playlist.shuffleMode;
            playlist = loaded;
        } else if (autoStart && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            // Cleared before playing, so one play intent starts playback at most once.
            autoStart = false;
            setPlaylist(loaded);
            play(startIndex);
        }
    }

    public String playAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String pauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String stopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String previousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String nextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (playAction().equals(action)) {
            // Absent means 0; it is echoed in every STATE_CHANGED broadcast.
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
            // -1 means the current track, or the first; see play.
            final int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            final String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A play intent without PLAYLIST_ID, or with this playlist's id, plays from the
            // playlist already held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not this service's playlist: its manager loads it, and takeUp plays it.
                final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                // Without a load intent the request is dropped and playback is unchanged.
                if (loadIntent != null) {
                    // takeUp starts playback only for a loaded playlist whose id equals this one.
                    pendingPlaylistId = playlistId;
                    startIndex = trackIndex;
                    autoStart = true;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent never delivers, so nothing is left waiting.
                        autoStart = false;
                    }
                }
            } else {
                play(trackIndex);
            }
        } else if (pauseAction().equals(action)) {
            // A pause while preparing or stopped is ignored.
            if (playbackState == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (stopAction().equals(action)) {
            // Reset first, so Stopped is broadcast before stopSelf; onDestroy then releases the
            // player.
            stopPlayback();
            stopSelf();
        } else if (previousAction().equals(action)) {
            // An empty playlist is skipped. Unlike play, this always prepares anew, so even the
            // same track restarts.
            if (playlist != null && playlist.size() != 0) {
                playlist.previous();
                prepare(playlist.current());
            }
        } else if (nextAction().equals(action)) {
            // When advance returns false, nothing changes.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                prepare(playlist.current());
            }
        }
        // The system does not restart it after killing it; a new play intent is needed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so takeUp runnables still queued on the main thread find no service.
        instance = null;
        player.release();
        stopForeground(true);
        super.onDestroy();
    }

    /** Plays the track at index (-1: the current one, or the first); the track already in the player goes on. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = playlist.currentIndex();
        }
        // An index that isValidIndex rejects falls back to the first track.
        final AudioItem item = playlist.getItem(playlist.isValidIndex(index) ? index : 0);
        if (item == null) {
            return;
        }
        // The index of the track actually picked, which differs from index after the fallback.
        playlist.setCurrentIndex(playlist.indexOf(item));
        // The track already in the player is only resumed when paused; while it prepares or plays
        // it is left alone.
        if (!item.isSameAs(currentItem)) {
            prepare(item);
        } else if (playbackState == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /** Loads item into the player and starts it once prepared: an asset from the playlist's folder, else its path or URL. */
    private void prepare(AudioItem item) {
        // MediaPlayer accepts setDataSource only in its idle state, which reset returns it to,
        // dropping any pending prepare.
        player.reset();
        // Set before setState, whose notification shows getTrackTitle(), and before the
        // broadcasts, so both see the new track.
        currentItem = item;
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", item.title));
        try {
            if (item.isAsset()) {
                // Asset URIs are relative to the playlist's folder: folder "x" and uri "a.mp3"
                // open "x/a.mp3".
                final AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                // setDataSource(AssetFileDescriptor) exists only from API 24; before that, the
                // offset and length pick the asset's slice of the package file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    player.setDataSource(afd);
                } else {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                // The player holds its own reference to the descriptor once set, so it can be
                // closed here.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Asynchronous, so a remote source does not block the main thread; onPrepared starts
            // playback.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure to set up the source takes the same path as a player error: stop and an
            // ERROR broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on by the repeat and shuffle modes; stops after the last track unless the playlist repeats. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            prepare(playlist.current());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Taken before stopPlayback clears currentItem.
        final String title = currentItem != null ? currentItem.title : "";
        stopPlayback();
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_unable_to_play_track, title)));
        // true marks the error as handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void stopPlayback() {
        player.reset();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    /** Broadcasts the new state; the service is in the foreground only while it prepares or plays. */
    private void setState(PlaybackState state) {
        playbackState = state;
        if (state == PlaybackState.Preparing || state == PlaybackState.Playing) {
            // buildNotification reads playlist, so Preparing and Playing must only be set while a
            // playlist is held. Each track change calls this again and refreshes the title.
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else {
            stopForeground(true);
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", state.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
    }

    /** Its tap opens the playing screen (the playlist's id is its class name) on the current track. */
    private Notification buildNotification() {
        final Intent screen = new Intent().setClassName(this, playlist.id)
                .putExtra("fromNotification", true)
                .putExtra("AutoPlayTrack", playlist.currentIndex());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, whose extras are
        // replaced each time.
        return new NotificationCompat.Builder(this, AppStartup.PLAYBACK_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getString(R.string.audio_now_playing))
                .setContentText(getTrackTitle())
                .setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category too or it will not match.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Another playlist than the one playing stops the track in the player. */
    public void setPlaylist(Playlist newPlaylist) {
        // The same playlist, or another instance of it, keeps the track playing.
        if (currentItem != null && (newPlaylist == null || !newPlaylist.isSameAs(playlist))) {
            stopPlayback();
        }
        playlist = newPlaylist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return playbackState == PlaybackState.Preparing;
    }

    /** The track in the player comes from a server. */
    public boolean isStreaming() {
        return currentItem != null
                && (currentItem.mediaType == AudioItem.MediaType.REMOTE || currentItem.mediaType.isLive());
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** In milliseconds; -1 when no track is prepared. */
    public int getPosition() {
        // MediaPlayer answers position and duration only once prepared, hence -1 while preparing
        // or stopped.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 when no track is prepared. */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            // Sent at once with the requested position, not when the seek completes.
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
