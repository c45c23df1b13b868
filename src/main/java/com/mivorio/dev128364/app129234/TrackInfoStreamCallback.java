package com.mivorio.dev128364.app129234;

/**
 * Forwards stream metadata for one item to the activity and records the stream whose status page
 * was bad.
 */
final class TrackInfoStreamCallback implements StreamMetadataTask.Receiver {

	final Podcast7934 podcast;

	final AudioItem item;

	TrackInfoStreamCallback(Podcast7934 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onMetadataReceived(String url, ListenerStats data) {
		// Only a bad status page (the task hands on ListenerStats.empty()) is recorded; good pages
		// leave the last recorded one unchanged.
		if (data == null || data == ListenerStats.empty())
			podcast.lastBadTrackHtml = url;
		podcast.showTrackInfo(item, data);
	}
}
