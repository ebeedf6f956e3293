/*
 * Fills the track info fields from the item alone, leaving artist, album, year and the shoutcast
 * field blank, then removes dialog 3 and shows dialog 2.
 */
package com.miritix.hlengiwemhlaba;

final class Audio545798_TrackInfoFallback
  implements Runnable
{
  final Audio545798 audio;
  final AudioItem item;

  Audio545798_TrackInfoFallback(Audio545798 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
