package com.mivorio.dev128364.app129234;

final class TrackInfoCallback implements StreamMetadataTask.Receiver {
	private final Radio263006 radio;
	private final AudioItem item;

	TrackInfoCallback(Radio263006 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataReceived(String url, ListenerStats meta) {
		// Only a bad status page (the task hands on ListenerStats.empty()) keeps the station;
		// good pages leave it as it was.
		if (meta == null || meta == ListenerStats.empty())
			radio.lastBadHtml = url;
		radio.showTrackInfo(item, meta);
	}
}
