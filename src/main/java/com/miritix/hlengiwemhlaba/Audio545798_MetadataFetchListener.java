package com.miritix.hlengiwemhlaba;

/**
 * Metadata listener bound to one activity and item; it forwards a successful result to the track
 * info display.
 */
final class Audio545798_MetadataFetchListener
  implements MetadataFetchTask.LoaderListener
{
  final Audio545798 audio;
  final AudioItem item;

  Audio545798_MetadataFetchListener(Audio545798 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * The stored item is passed on, so the info shown matches the item that started the fetch.
   */
  @Override
  public final void onMetadataLoaded(StreamMetadata metadata)
  {
    this.audio.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onFailure(String uri, int code)
  {
    // For error codes -3 and -1, the URI is kept in lastBadStreamUri; other codes are ignored.
    if ((code == -3) || (code == -1))
      this.audio.lastBadStreamUri = uri;
  }
}
