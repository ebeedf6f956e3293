package com.miritix.hlengiwemhlaba;

/**
 * For showing track info
 */
final class TrackDownloadListener implements MetadataFetchTask.LoaderListener {
	final AudioItem item;
	final Audio545803 owner;

	TrackDownloadListener(final Audio545803 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onMetadataLoaded(final StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onFailure(final String uri, final int code) {
		// Save the stream's URI when its status page is bad
		switch (code) {
			case -3:
			case -1:
				owner.lastBadStreamUri = uri;
				break;
			default:
				break;
		}
	}
}
