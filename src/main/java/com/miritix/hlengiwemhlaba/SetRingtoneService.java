/*
 * Handles one request at a time on IntentService's worker thread. onHandleIntent reads the track,
 * its asset folder and the RingtoneManager type from extras, and addToMediaStore copies the audio
 * and registers it. The content URI it returns then becomes the default sound of that type. On
 * Android Q and later the media store creates the entry first and gives back a stream to write
 * into. Earlier versions write the file into public storage and insert the entry afterwards. Any
 * IOException or RuntimeException ends in the ERROR broadcast instead.
 */
package com.miritix.hlengiwemhlaba;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies the asset or local file to the
 * shared Ringtones, Notifications or Alarms folder, adds it to the media store and makes it the
 * default of its type. Broadcasts RINGTONE_SET or ERROR locally.
 */
public class SetRingtoneService extends IntentService {
    /**
     * PREFIX builds both the extra keys and the broadcast actions, so senders and receivers must
     * use the same strings.
     */
    private static final String PREFIX = "com.miritix.hlengiwemhlaba.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(item, folder, type));
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the track into the shared folder of its sound type, as a media store entry of that type. */
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, such as TYPE_ALL, goes to the Ringtones
        // folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // Only the last path segment names the copy, so "tracks/song.mp3" becomes "song.mp3".
        String name = new File(item.uri).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // An extension with no known MIME type stores a null MIME type.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // Exactly one of the three flags is true for the three named types, and none is true for
        // any other type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        OutputStream out;
        // On Q and later, RELATIVE_PATH places the file, and the entry exists before any bytes are
        // written. A non-null uri here also skips the later insert.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = uri != null ? resolver.openOutputStream(uri) : null;
        } else {
            // Before Q, the DATA column carries the absolute path, and the entry is inserted only
            // after the file has been written.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            File file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // The folder is created if needed; if that fails, out stays null and the next check
            // throws.
            out = dir.isDirectory() || dir.mkdirs() ? new FileOutputStream(file) : null;
        }
        if (out == null) {
            throw new IOException("Cannot write " + name + " to " + directory);
        }
        // Asset tracks are opened under the playlist's asset folder, for example
        // "Audio545788/playlist_1/a.mp3". A null or empty folder opens item.uri from the assets
        // root, and local tracks open item.uri as a file path.
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new FileInputStream(item.uri);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        // uri is still null here only on the pre-Q path.
        if (uri == null) {
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(values.getAsString(MediaStore.MediaColumns.DATA)), values);
        }
        // insert can return null, and passing that on would give RingtoneManager no sound.
        if (uri == null) {
            throw new IOException("The media store did not take " + name);
        }
        return uri;
    }
}
