package com.miritix.hlengiwemhlaba;

/**
 * For showing track info
 */
final class TrackInfoCallback implements TrackInfoListener {
	final AudioItem item;
	final Audio545803 owner;

	TrackInfoCallback(final Audio545803 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The progress dialog is closed before the info dialog opens with the details; a null
		// trackInfo still shows the dialog, with blank artist, album and year.
		owner.removeDialog(Audio545803.DIALOG_GETTING_TRACK_INFO);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Set before showDialog so that preparing the dialog sees the flag.
		owner.showingTrackInfo = true;
		owner.showDialog(Audio545803.DIALOG_TRACK_INFO);
	}
}
