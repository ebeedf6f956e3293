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
	public final void onHtmlReceived(final String html, final int responseMessage) {
		// Save the bad HTML
		switch (responseMessage) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
