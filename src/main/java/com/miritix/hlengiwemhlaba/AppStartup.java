/*
 * Registers the low-importance playback notification channel on Android 8.0 and later. Earlier
 * versions have no notification channels, so init does nothing there.
 */
package com.miritix.hlengiwemhlaba;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/** Start-up work that runs once per process, from AndromoApplication.onCreate. */
final class AppStartup {
    /** Channel of the playback service's notification. */
    static final String PLAYBACK_CHANNEL_ID = "audio_playback";

    private AppStartup() {
    }

    static void init() {
        Context context = AndromoApplication.getAppContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel's user-visible name comes from a string resource. Low importance keeps
            // it silent, and the badge is turned off below.
            NotificationChannel channel = new NotificationChannel(PLAYBACK_CHANNEL_ID,
                    context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }
}
