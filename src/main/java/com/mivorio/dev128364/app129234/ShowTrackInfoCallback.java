package com.mivorio.dev128364.app129234;

/**
 * Shows the stream's status and stores the stream on the owner only when its status page was bad.
 */
final class ShowTrackInfoCallback implements StreamMetadataTask.Receiver {
	final Podcast14957 owner;
	final AudioItem item;
	
	ShowTrackInfoCallback(final Podcast14957 p, final AudioItem item) {
		owner = p;
		this.item = item;
	}

	@Override
	public final void onMetadataReceived(String url, ListenerStats metadata) {
		if(metadata == null ||
				metadata == ListenerStats.empty()) {
			owner.lastBadHtml = url;
		}
		owner.showTrackInfo(item, metadata);
	}
}
