package com.miritix.hlengiwemhlaba;

/**
 * Passes stream metadata for one item to audio and keeps the URI of a stream with a bad status page as
 * lastBadStreamUri.
 */
final class MetadataFetchListener implements MetadataFetchTask.LoaderListener
{
    final Audio545788      audio;
    final AudioItem  item;

    MetadataFetchListener(Audio545788 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata streamMetadata)
    {
    	audio.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onFailure(String uri, int code)
    {
        // only these two kinds of bad status page are remembered
        if ((code == -3) || (code == -1))
        {
            audio.lastBadStreamUri = uri;
        }
    }
}
