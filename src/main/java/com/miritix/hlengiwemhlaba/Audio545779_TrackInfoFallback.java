/*
 * Runnable that shows the track info dialog using only the item's own title and description. It
 * first closes DIALOG_GET_INFO and clears earlier track info, and sets artist, album, year and
 * shoutcast to empty strings. The views are refreshed and showingTrackInfo is set before
 * DIALOG_SHOW_TRACK_INFO is shown.
 */
package com.miritix.hlengiwemhlaba;

final class Audio545779_TrackInfoFallback implements Runnable
{
    final Audio545779 audio;
    final AudioItem item;

    Audio545779_TrackInfoFallback(Audio545779 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(Audio545779.DIALOG_GET_INFO);
        this.audio.resetTrackInfo();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio545779.DIALOG_SHOW_TRACK_INFO);
    }
}
