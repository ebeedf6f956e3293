package com.miritix.hlengiwemhlaba;

import android.widget.Toast;

final class Audio545798_UnableToLoadTrackInfoToast
  implements Runnable
{
  final Audio545798 activity;

  Audio545798_UnableToLoadTrackInfoToast(Audio545798 paramAudio545798)
  {
    this.activity = paramAudio545798;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // 1 is the long toast duration.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
