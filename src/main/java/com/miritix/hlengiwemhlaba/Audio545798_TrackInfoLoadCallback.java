/*
 * Receives looked-up track info, removes dialog 3 and shows dialog 2; a null result leaves artist,
 * album and year blank, while the title and description always come from the item and the
 * shoutcast field is always cleared.
 */
package com.miritix.hlengiwemhlaba;

final class Audio545798_TrackInfoLoadCallback
  implements TrackInfoListener
{
  final Audio545798 audio;
  final AudioItem item;

  Audio545798_TrackInfoLoadCallback(Audio545798 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
