package com.miritix.hlengiwemhlaba;

/**
 * Runnable to show track info
 */
final class ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio545803 owner;

	ShowTrackInfoRunnable(final Audio545803 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void run() {
		// Shows the item's own title and description with blank metadata, removing the progress dialog first,
		// like TrackInfoCallback with null info.
		owner.removeDialog(Audio545803.DIALOG_GETTING_TRACK_INFO);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio545803.DIALOG_TRACK_INFO);
	}
}
