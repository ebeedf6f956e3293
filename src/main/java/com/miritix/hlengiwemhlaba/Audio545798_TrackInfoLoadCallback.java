package com.miritix.hlengiwemhlaba;

final class Audio545798_TrackInfoLoadCallback
  implements TrackInfoListener
{
  final Audio545798 activity;
  final AudioItem item;

  Audio545798_TrackInfoLoadCallback(Audio545798 paramAudio545798, AudioItem paramAudioItem)
  {
    this.activity = paramAudio545798;
    this.item = paramAudioItem;
  }

  /**
   * Swaps dialog 3 for dialog 2 with the track info. A null TrackInfo leaves artist, album and
   * year blank instead of keeping the values from the previous track.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
