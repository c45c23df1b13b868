package com.mivorio.dev128364.app129234;

/**
 * Forwards stream metadata for one item to the activity and records the error page for error codes
 * -1 and -3.
 */
final class TrackInfoStreamCallback implements TrackInfoDownloadTask.TrackCallback {

	final Podcast7934 podcast;

	final AudioItem item;

	TrackInfoStreamCallback(Podcast7934 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onStreamMetadata(StreamMetadata data) {
		Podcast7934.access$2700(podcast, item, data);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Other error codes leave the last recorded page unchanged.
		if (errorCode == -3 || errorCode == -1)
			podcast.lastBadTrackHtml = html;
	}
}
