package com.miritix.hlengiwemhlaba;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The playback service the screens bind to; so far only its playback states. */
public class AudioService extends Service {
    /** Broadcast by name; the screens parse it with valueOf, so the names keep this case. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** A manager has loaded a playlist (completed with the playback service). */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /** A manager has expanded a playlist (completed with the playback service). */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
