package com.mivorio.dev128364.app129234;

/**
 * Stores the failing HTML on the owner only for result codes -3 and -1; other error codes are
 * ignored.
 */
final class ShowTrackInfoCallback implements TrackCallback {
	final Podcast14957 owner;
	final AudioItem item;
	
	ShowTrackInfoCallback(final Podcast14957 p, final AudioItem item) {
		owner = p;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		Podcast14957.showTrackInfo(owner, item, metadata);
	}

	@Override
	public final void onError(String lastBadHtml, int res) {
		if(res == -3 ||
				res == -1) {
			owner.lastBadHtml = lastBadHtml;
		}
	}
}
