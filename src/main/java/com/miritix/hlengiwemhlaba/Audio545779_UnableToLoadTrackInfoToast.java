/*
 * Runnable for a failed track info lookup: it closes DIALOG_GET_INFO and shows a long toast with
 * unable_to_get_track_info, using the Audio545779 instance as the Context.
 */
package com.miritix.hlengiwemhlaba;

import android.widget.Toast;

final class Audio545779_UnableToLoadTrackInfoToast implements Runnable
{
    final Audio545779 audio;

    Audio545779_UnableToLoadTrackInfoToast(Audio545779 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(Audio545779.DIALOG_GET_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
