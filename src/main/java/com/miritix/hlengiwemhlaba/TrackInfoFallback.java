/*
 * A Runnable that closes the progress dialog and opens the track-info dialog using only the item's
 * own title and description. It blanks the artist, album, year and shoutcast fields so that values
 * from an earlier track don't show.
 */
package com.miritix.hlengiwemhlaba;

final class TrackInfoFallback implements Runnable
{
    final Audio545788      audio;
    final AudioItem  item;

    TrackInfoFallback(Audio545788 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio545788.DIALOG_GET_INFO);

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        
        audio.showingTrackInfo = true;
        
        audio.showDialog(Audio545788.DIALOG_SHOW_TRACK_INFO);
    }
}
