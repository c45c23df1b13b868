package com.mivorio.dev128364.app129234;

final class TrackInfoCallback implements TrackInfoDownloadTask.TrackCallback {
	private final Radio263006 radio;
	private final AudioItem item;

	TrackInfoCallback(Radio263006 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(StreamMetadata meta) {
		radio.setTrackInfo(item, meta);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -1 and -3 keep the returned HTML; other errors are ignored.
		if (errorCode == -3 || errorCode == -1)
			radio.lastBadTrackInfoHtml = html;
	}
}
