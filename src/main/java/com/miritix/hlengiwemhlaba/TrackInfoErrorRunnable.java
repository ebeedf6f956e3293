package com.miritix.hlengiwemhlaba;

import android.widget.Toast;

/**
 * Runnable to show a track info error
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio545803 owner;

	TrackInfoErrorRunnable(final Audio545803 owner) {
		this.owner = owner;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void run() {
		// Closes the progress dialog before the toast, so a failed lookup leaves no dialog on screen.
		owner.removeDialog(Audio545803.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
