package com.miritix.hlengiwemhlaba;

/**
 * Stream metadata callback for one audio item.
 */
final class Audio545779_MetadataFetchListener implements MetadataFetchTask.LoaderListener
{
    final Audio545779 audio;
    final AudioItem item;

    Audio545779_MetadataFetchListener(Audio545779 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onHtmlReceived(String message, int code)
    {
        // Only codes -3 and -1 keep the message; other failures are ignored.
        if ((code == -3) || (code == -1))
            this.audio.lastBadHtml = message;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata)
    {
        this.audio.showTrackInfo(this.item, metadata);
    }
}
