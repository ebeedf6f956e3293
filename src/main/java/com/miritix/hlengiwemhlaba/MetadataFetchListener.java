package com.miritix.hlengiwemhlaba;

/**
 * Passes stream metadata for one item to audio and keeps selected HTML replies as lastBadHtml.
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
    public final void onHtmlReceived(String whatHtml, int kindOfHtml)
    {
        // only these two kinds of HTML are remembered
        if ((kindOfHtml == -3) || (kindOfHtml == -1))
        {
            audio.lastBadHtml = whatHtml;
        }
    }
}
