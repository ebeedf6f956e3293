/*
 * Replaces the progress dialog with the track-info dialog, filling the shared fields from item and
 * trackInfo. A null trackInfo leaves artist, album and year empty, as TrackInfoFallback does, and
 * shoutcast is always cleared.
 */
package com.miritix.hlengiwemhlaba;

/**
 * Fills the track-info fields for item once lookup returns and shows the info dialog in place of the
 * progress dialog.
 */
final class TrackInfoLoadCallback implements TrackInfoListener
{
    final Audio545788      audio;
    final AudioItem  item;

    TrackInfoLoadCallback(Audio545788 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(Audio545788.DIALOG_GET_INFO);

        audio.trackInfoTitle = item.title;
        // Blanking on null keeps an earlier track's artist, album and year from staying in the
        // fields.
        if (trackInfo != null)
        {
		audio.trackInfoArtist = trackInfo.artist;
		audio.trackInfoAlbum = trackInfo.album;
		audio.trackInfoYear = trackInfo.year;
		}
        else
        {
        		audio.trackInfoArtist = "";
        		audio.trackInfoAlbum = "";
        		audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        
        audio.showingTrackInfo = true;
        
        audio.showDialog(Audio545788.DIALOG_SHOW_TRACK_INFO);
    }
}
