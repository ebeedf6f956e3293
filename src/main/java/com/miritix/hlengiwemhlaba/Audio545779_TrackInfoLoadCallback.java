/*
 * Fills the track info dialog from a TrackInfoListener result. Title and description always come
 * from the AudioItem, and artist, album and year come from the TrackInfo when one is delivered.
 * DIALOG_GET_INFO is removed first, and DIALOG_SHOW_TRACK_INFO is shown last, after the views are
 * refreshed and the dialog is prepared.
 */
package com.miritix.hlengiwemhlaba;

final class Audio545779_TrackInfoLoadCallback implements TrackInfoListener
{
    final Audio545779 audio;
    final AudioItem item;

    Audio545779_TrackInfoLoadCallback(Audio545779 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.audio.removeDialog(Audio545779.DIALOG_GET_INFO);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // A null TrackInfo is treated as a result with no details: the three fields become empty
        // strings and the dialog is still shown.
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
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(Audio545779.DIALOG_SHOW_TRACK_INFO);
    }
}
