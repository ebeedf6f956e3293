/*
 * Receives the result of a MetadataFetchTask for one AudioItem. Loaded metadata goes to
 * Audio545779.showTrackInfo together with that item, while certain failure codes record the URI in
 * lastBadStreamUri.
 */
package com.miritix.hlengiwemhlaba;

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
    public final void onFailure(String uri, int code)
    {
        // Only codes -3 and -1 keep the URI; other failures are ignored.
        if ((code == -3) || (code == -1))
            this.audio.lastBadStreamUri = uri;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata)
    {
        this.audio.showTrackInfo(this.item, metadata);
    }
}
