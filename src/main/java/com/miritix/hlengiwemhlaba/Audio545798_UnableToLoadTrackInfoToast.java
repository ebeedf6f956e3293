/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast over the
 * activity.
 */
package com.miritix.hlengiwemhlaba;

import android.widget.Toast;

final class Audio545798_UnableToLoadTrackInfoToast
  implements Runnable
{
  final Audio545798 audio;

  Audio545798_UnableToLoadTrackInfoToast(Audio545798 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
