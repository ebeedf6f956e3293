package com.miritix.hlengiwemhlaba;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user track info could not be loaded.
 */
final class UnableToLoadTrackInfoToast implements Runnable
{
    final Audio545788      audio;

    UnableToLoadTrackInfoToast(Audio545788 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio545788.DIALOG_GET_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
