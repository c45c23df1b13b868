package com.mivorio.dev128364.app129234;

/**
 * Fallback used when reading track metadata fails; shows the title and description only, with the
 * other fields blanked.
 */
final class TrackInfoErrorRunnable implements Runnable {
	private final Radio263006 radio;
	private final AudioItem item;

	TrackInfoErrorRunnable(Radio263006 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.removeTrackInfoRunnables();
		radio.removeFlurryRunnable();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.sendTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		ActivityTracker.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
