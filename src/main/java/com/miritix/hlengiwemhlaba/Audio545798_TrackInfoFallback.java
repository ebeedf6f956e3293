package com.miritix.hlengiwemhlaba;

final class Audio545798_TrackInfoFallback
  implements Runnable
{
  final Audio545798 activity;
  final AudioItem item;

  Audio545798_TrackInfoFallback(Audio545798 paramAudio545798, AudioItem paramAudioItem)
  {
    this.activity = paramAudio545798;
    this.item = paramAudioItem;
  }

  /**
   * Fallback that shows dialog 2 with only the item's own title and description. It clears the
   * other fields so stale data from an earlier track is not shown.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
